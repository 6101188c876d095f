/*
 * Shows a list of clsPartDetals as rows of name, address, distance and coordinates, and highlights
 * in green any part whose name contains "(S)".
 */
package com.callabex.ilspartlookup;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class clsAdapter extends ArrayAdapter<clsPartDetals> {
    private List<clsPartDetals> parts;
    /**
     * Keeps the same list that is passed to ArrayAdapter; getCount reads its size.
     */
    public clsAdapter(Context context, int resource, List<clsPartDetals> passedParts) {
        super(context, resource, passedParts);
        this.parts = passedParts;
    }
    @Override
    public int getCount() {
        return parts.size();
    }
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call; convertView is never reused.
        View currentView = inflater.inflate(R.layout.mylist, null);
        clsPartDetals  currentPart = parts.get(position);
        TextView txtList = (TextView) currentView.findViewById(R.id.txtList);
        txtList.setTextSize(12);
        TextView  lblAddress = (TextView) currentView.findViewById(R.id.lblAddress);
        lblAddress.setText(currentPart.getAddress());
        lblAddress.setTextSize(12);
        lblAddress.setTextColor(Color.BLACK);
        TextView lblDistance = (TextView) currentView.findViewById(R.id.lblDistance);
        // The distance is shown through String.valueOf, with no rounding or units.
        lblDistance.setText(String.valueOf(currentPart.getDistance()));
        lblDistance.setTextSize(13);
        lblDistance.setTextColor(Color.parseColor("#005491"));
        ImageView  imgLoc = (ImageView) currentView.findViewById(R.id.imgLoc);

        TextView  lblLatitude = (TextView) currentView.findViewById(R.id.lblLatitude);
        lblLatitude.setText(Double.toString(currentPart.getLatitude()));
        TextView  lblLongitude = (TextView) currentView.findViewById(R.id.lblLongitude);
        lblLongitude.setText(Double.toString(currentPart.getLongitude()));

        txtList.setText(currentPart.getName());
        // A name containing "(S)" gets green; every other row gets the same light blue whatever
        // its position.
        if(txtList.getText().toString().indexOf("(S)")>-1)
        {
            currentView.setBackgroundColor(Color.rgb(198,255,205));
        }
       else if (position % 2 == 1)
        {
            currentView.setBackgroundColor(Color.parseColor("#EBF7FB"));
        }
        else {
            currentView.setBackgroundColor(Color.parseColor("#EBF7FB"));
        }
        return currentView;
    }
}
