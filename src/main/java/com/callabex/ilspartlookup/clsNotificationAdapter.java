/*
 * Binds clsNotification items to checkbox rows and writes each tick back into the item's box
 * field, so getBox can return the checked items. Rows are recycled, and each checkbox's tag
 * carries its row position so the shared change listener updates the right item. A click listener
 * refuses ticks on items whose IssueFlag is "0".
 */
package com.callabex.ilspartlookup;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class clsNotificationAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<clsNotification> objects;
    clsNotificationAdapter(Context context, ArrayList<clsNotification> objNotification) {
        ctx = context;
        objects = objNotification;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount()
     {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A new row is inflated only when there is no recycled one to reuse.
        if (view == null) {
            view = lInflater.inflate(R.layout.mynotificationlist, parent, false);
        }

        clsNotification p = getNotification(position);

        ((TextView) view.findViewById(R.id.lblEPIC)).setText(": "+p.EPIC);
        ((TextView) view.findViewById(R.id.lblShedID)).setText(": "+p.ShedName);
        ((TextView) view.findViewById(R.id.lblPartNumber))
                .setText(": "+p.PartNumber);
        ((TextView) view.findViewById(R.id.lblIssedate)).setText(": "+p.IssueDate);
     final    String IssueFlag=p.IssueFlag;


        // чекбокс
        CheckBox cbBox = (CheckBox) view.findViewById(R.id.cbBox);
        // The tag is set before setChecked. On a recycled row the change listener then writes
        // p.box back to p itself, not to the row's previous item.
        cbBox.setOnCheckedChangeListener(myCheckChangList);
        // пишем позицию
        cbBox.setTag(position);
        // check
        cbBox.setChecked(p.box);

        cbBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This runs after the change listener, so a blocked item's box is briefly true,
                // then reset to false by the setChecked(false) below.
                if (((CheckBox) v).isChecked())
                {
                    if (IssueFlag.equals("0")) {
                        Toast.makeText(ctx,"This part can be selected after 24 hrs from the issue date.", Toast.LENGTH_LONG).show();
                        ((CheckBox) v).setChecked(false);
                    }

                }
            }
        });
        // Odd rows are gray and even rows white.
        if(position%2==1)
        {
            view.setBackgroundColor(Color.LTGRAY);
        }
        else
        {
            view.setBackgroundColor(Color.WHITE);
        }
        return view;
    }
    clsNotification getNotification(int position) {
        return ((clsNotification) getItem(position));
    }

    // Checked notifications
    ArrayList<clsNotification> getBox() {
        // Collects the checked items in list order; the result is empty when none are checked.
        ArrayList<clsNotification> box = new ArrayList<clsNotification>();
        for (clsNotification p : objects) {
            if (p.box)
                box.add(p);
        }
        return box;
    }

    // Stores the checkbox state on the notification at the tagged position
    CompoundButton.OnCheckedChangeListener myCheckChangList = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // The tag is the Integer position set in getView.
            getNotification((Integer) buttonView.getTag()).box = isChecked;


        }
    };
}
