/*
 * Shows where one part is stocked and, once a background request returns, where its substitute
 * parts are stocked, in two lists on one screen. onCreate takes the market, part number, main
 * result JSON and device coordinates from the launching intent, turns the JSON into clsPartDetals
 * rows for the main list, and then starts the Connection task. That task runs GetSubstitutionParts
 * off the main thread, which fetches a second JSON string and posts ShowSubParts, plus the label
 * and height changes, back to the main looper. Tapping a row in either list highlights it and
 * opens a popup with its address, and tapping the address copies it to the clipboard. The back
 * button and the system back key return to HomeActivity with the market and part number, and the
 * logout icon signs out and opens MainActivity.
 */
package com.callabex.ilspartlookup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * strMarket, strPart and the coordinates are all assigned in onCreate before the Connection task
 * is started, so GetSubstitutionParts on the background thread reads them only after they hold the
 * intent values.
 */
public class PartDetailsActivity extends AppCompatActivity {

    private static final String TAG = "PartDetailsActivity";

    /**
     * Market from the intent; used only to hand back to HomeActivity under the MarketPartAct key
     * when leaving.
     */
    String strMarket;
    /**
     * Part number from the intent; shown in the header, URL-encoded into the substitute request,
     * and handed back to HomeActivity when leaving.
     */
    String strPart;
    /**
     * Raw JSON of the main lookup, parsed once in onCreate into the rows of the main list.
     */
    String strFromJSONData;

    /**
     * The 0.0 defaults are replaced in onCreate, and both values go into the substitute request
     * URL as plain double text.
     */
    double CurrentLatitude = 0.0;
    double CurrentLongitude = 0.0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_part_details);
        setTitle("WA VESPER - PART LOOKUP");

        // On API level 10 and later this turns off every StrictMode thread-policy check for the
        // calling thread, here the main thread.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy =
                    new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TextView textViewlbldate = (TextView) findViewById(R.id.lblDate);
        Calendar c = Calendar.getInstance();
        // Month abbreviation, day, four-digit year, two spaces, then 24-hour time with seconds,
        // taken once when the screen is created and not refreshed.
        SimpleDateFormat preformat = new SimpleDateFormat("MMM d yyyy  HH:mm:ss");
        textViewlbldate.setText(preformat.format(c.getTime()));

        final TextView Prt = (TextView) findViewById(R.id.lblViewPartnum);
        final TextView TotalRecords = (TextView) findViewById(R.id.lblTotalRecords);

        // getExtras returns null when the intent has no extras; the reads below need a non-null
        // bundle.
        Bundle bundle = getIntent().getExtras();

        //check to see if location services are turned on
        try {
            // Only a hint: the screen still loads when location is off, and any exception from the
            // check is ignored.
            if (!isLocationEnabled(getApplicationContext())) {
                Toast.makeText(this, "Turn on location services for best results", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
        }

        strMarket = bundle.getString("Market");
        strPart = bundle.getString("PartNumber");
        strFromJSONData = bundle.getString("FromJSONData");

        // Both coordinates must arrive as numeric strings; parseDouble throws on a missing or
        // non-numeric value, and nothing here catches it.
        CurrentLatitude = Double.parseDouble(bundle.getString("CurrentLatitude"));
        CurrentLongitude = Double.parseDouble(bundle.getString("CurrentLongitude"));

        Prt.setText(strPart);

        // A parse failure yields the rows read before the failure, or an empty list, so the
        // adapter always gets a list.
        List<clsPartDetals> partdetail = FromJSONtoArrayList(strFromJSONData);

        final ListView listView1 = (ListView) findViewById(R.id.lstView);

        ArrayAdapter<clsPartDetals> adapter = new clsAdapter(this, android.R.layout.simple_list_item_1, partdetail);
        listView1.setAdapter(adapter);

        // The count comes from the list view after the adapter is set, so it equals the number of
        // parsed rows, e.g. " : 3" for three rows.
        TotalRecords.setText(" : " + String.valueOf(listView1.getCount()));

        listView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            String strLatitude;
            String strLongitude;
            String address;

            public void onItemClick(AdapterView parent, View view, int position, long id) {
                try {
                    // Relies on each adapter row being a LinearLayout whose child 1 is the address
                    // text, child 2 an image and children 3 and 4 the latitude and longitude
                    // texts; any other shape throws and is caught below.
                    LinearLayout linearLayoutParent = (LinearLayout) view;
                    TextView myaddress = (TextView) linearLayoutParent.getChildAt(1);
                    address = myaddress.getText().toString().trim();
                    TextView myLatitude = (TextView) linearLayoutParent.getChildAt(3);
                    strLatitude = myLatitude.getText().toString().trim();
                    TextView myLongitude = (TextView) linearLayoutParent.getChildAt(4);
                    strLongitude = myLongitude.getText().toString().trim();
                    ImageView imgLoc = (ImageView) linearLayoutParent.getChildAt(2);

                    imgLoc.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                        }
                    });

                } catch (Exception e) {
                    // The popup still opens after a failure and shows this text instead of an
                    // address.
                    address = "Exception Error";
                    Log.e("PartDetailsActivity", "Click On mylistview");
                }


                // Only the rows currently on screen are children of the list view, so this resets
                // those to the plain colour before the tapped row gets the highlight colour.
                for (int j = 0; j < parent.getChildCount(); j++) {
                    parent.getChildAt(j).setBackgroundColor(Color.parseColor("#EBF7FB"));
                }

                view.setBackgroundColor(Color.parseColor("#FFEFA8"));

                LayoutInflater layoutInflater
                        = (LayoutInflater) getBaseContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);

                // Inflated with no parent, so the popup view gets no layout parameters from a
                // container and is sized by the WRAP_CONTENT values below.
                View popupView = layoutInflater.inflate(R.layout.popup_layout, null);
                final PopupWindow popupWindow = new PopupWindow(
                        popupView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                Button btnDismiss = (Button) popupView.findViewById(R.id.dismiss);
                btnDismiss.setOnClickListener(new Button.OnClickListener() {

                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });

                // Only the first two "~" parts are kept, joined by a blank line: "12 Main
                // St~Springfield" becomes two lines, "A~B~C" drops C, and text without "~" stays
                // as it is.
                String[] strTempAddress = address.split("~");

                if (strTempAddress.length > 1) {
                    address = strTempAddress[0] + System.getProperty("line.separator") + System.getProperty("line.separator") + strTempAddress[1];
                }

                TextView viewPopupContent = (TextView) popupView.findViewById(R.id.viewPopupContent);

                // Lets a long address scroll inside the popup's text view instead of being cut
                // off.
                viewPopupContent.setMovementMethod(new ScrollingMovementMethod());
                viewPopupContent.setText(address);

                viewPopupContent.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        // API levels below 11 only have the text-based clipboard; later levels use
                        // the ClipData form with a plain-text clip.
                        if (android.os.Build.VERSION.SDK_INT < 11) {
                            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            clipboard.setText(viewPopupContent.getText());
                        } else {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            android.content.ClipData clip = android.content.ClipData.newPlainText("text label", viewPopupContent.getText());
                            clipboard.setPrimaryClip(clip);
                        }

                        Toast.makeText(getApplicationContext(),
                                "Address Copied",
                                Toast.LENGTH_SHORT).show();


                    }
                });

                popupWindow.showAsDropDown(listView1, 20, 70);
            }
        });


        Button btnBack = (Button) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Passes the market and part number under the MarketPartAct and PartNumberPartAct
                // keys and finishes this screen, so it is not left on the back stack.
                Intent myIntent = new Intent(PartDetailsActivity.this, HomeActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("MarketPartAct", strMarket);
                bundle.putString("PartNumberPartAct", strPart);
                myIntent.putExtras(bundle);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(myIntent);


                finish();

            }
        });

        ImageView ImgLogout = (ImageView) findViewById(R.id.imgLogout);
        ImgLogout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // When no network is connected only the CheckInternetConnection screen opens;
                // Logout is not called, no files are deleted and this screen stays open.
                clsWarehouse objWarehouse;

                //check for internet connection
                if (!NetworkAvailable()) {
                    Intent myIntent = new Intent(PartDetailsActivity.this, CheckInternetConnection.class);
                    startActivity(myIntent);
                } else {
                    objWarehouse = new clsWarehouse();
                    // Logout runs before the local files are deleted and before MainActivity is
                    // started.
                    objWarehouse.Logout(v.getContext());

                    //now delete the username, system.log and NOKE.log files from the app's files folder
                    File f = new File(getFilesDir(), "UserName.txt");
                    // Each file is deleted only if it exists, so a missing file is skipped without
                    // error.
                    if (f.exists()) {
                        f.delete();
                    }
                    File f1 = new File(getFilesDir(), "system.log");
                    if (f1.exists()) {
                        f1.delete();
                    }
                    File f2 = new File(getFilesDir(), "NOKE.log");
                    if (f2.exists()) {
                        f2.delete();
                    }

                    // FLAG_ACTIVITY_CLEAR_TOP brings MainActivity forward, clearing activities
                    // above it when it is already in the task.
                    Intent myIntent = new Intent(PartDetailsActivity.this, MainActivity.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                }
            }
        });

        // Started last in onCreate, after strPart and the coordinates are set and the main list is
        // filled, so the substitute results can only arrive after the main rows are shown.
        Connection myconnection = new Connection();
        myconnection.execute();

    }

    /**
     * Reads the array under GetDataJsonResult and builds one clsPartDetals per element from its
     * RFID, PartNumber, ShedID, BinLocation, Address, Distance, Latitude and Longitude values.
     */
    private List<clsPartDetals> FromJSONtoArrayList(String strFromJSONData) {
        String alldata = "";
        String address = "";
        String distance = "";
        List<clsPartDetals> listItems = new ArrayList<clsPartDetals>();

        try {
            // Null, empty or non-JSON input throws here and ends in the catch block with an empty
            // list.
            JSONObject jsonResponse = new JSONObject(strFromJSONData);
            JSONArray jsonArray = jsonResponse.getJSONArray("GetDataJsonResult");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObject = (JSONObject) jsonArray.get(i);


                // Builds one multi-line block of RFID, part, shed and bin lines; the trim below
                // removes the trailing line separator of the last line.
                String strPartNumber = jObject.getString("PartNumber");
                String RFID = "RFID    : " + jObject.getString("RFID") + System.getProperty("line.separator");
                RFID = RFID + "Part#  : " + strPartNumber + System.getProperty("line.separator");
                String SHEDID = "Shed# : " + jObject.getString("ShedID") + System.getProperty("line.separator");
                String BinLocation = "Bin#    : " + jObject.getString("BinLocation") + System.getProperty("line.separator");

                address = jObject.getString("Address");

                // Rounded to the nearest whole number before display, so 2.6 becomes "Distance : 3
                // mi" and 2.4 becomes "Distance : 2 mi".
                double dist = jObject.getDouble("Distance");
                int finalDistance = (int) Math.round(dist);

                Double Latitude = jObject.getDouble("Latitude");
                Double Longitude = jObject.getDouble("Longitude");

                alldata = RFID + SHEDID + BinLocation;
                alldata = alldata.trim();
                distance = "Distance : " + String.valueOf(finalDistance) + " mi";

                listItems.add(new clsPartDetals(alldata, address, distance, Latitude, Longitude));
            }
        } catch (Exception e) {
            // A missing key or a wrong type in any element ends the loop, so elements before it
            // stay in the list and those after it are dropped.
            Toast.makeText(this, e.toString(),
                    Toast.LENGTH_LONG).show();
            Log.e("PartDetailsActivity", "Click On FromJSONtoArrayList");
        }

        return listItems;
    }

    /**
     * On API 19 and later the LOCATION_MODE setting decides; earlier versions read the
     * comma-separated list of allowed providers.
     */
    public static boolean isLocationEnabled(Context context) {
        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= 19) {
            try {
                // If the setting is not found, locationMode stays 0, which equals
                // LOCATION_MODE_OFF, so the method returns false.
                locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);

            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            // An empty or null provider list means location is off.
            locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    /**
     * Runs on the Connection task's background thread, so it does the network read here and
     * touches views only inside the Runnable posted to the main looper.
     */
    protected void GetSubstitutionParts() {
        URL json;
        BufferedReader reader;
        try {

            // The service base URL comes from a string resource, so it can change without touching
            // this code.
            String UrlwebServices = getResources().getString(R.string.url_andriod_service);

            // Uri.encode escapes the part number as one path segment, e.g. "AB 12/3" becomes
            // "AB%2012%2F3"; the coordinates are appended as double text such as "/47.6/-122.3".
            json = new URL(UrlwebServices + "/GetSubstitutionParts/" + Uri.encode(strPart) + "/" + CurrentLatitude + "/" + CurrentLongitude);
            URLConnection jc = json.openConnection();

            reader = new BufferedReader(new InputStreamReader(jc.getInputStream()));

            // Only the first line of the response is read, so the whole JSON must come back on one
            // line; an empty body gives null, which then fails to parse in the substitute parser.
            final String strJsonData = reader.readLine();
            reader.close();

            // The Handler is bound to the main looper, so the Runnable runs on the UI thread,
            // where list views may be changed.
            Handler handler = new Handler(getApplicationContext().getMainLooper());
            handler.post(new Runnable() {
                public void run() {

                    // Must run before the count below is read, because ShowSubParts is what sets
                    // the substitute adapter.
                    ShowSubParts(strJsonData);

                    final ListView sublistView = (ListView) findViewById(R.id.lstSubPartsView);
                    final ListView mainlistView = (ListView) findViewById(R.id.lstView);

                    TextView lblTotalRecordsSub = (TextView) findViewById(R.id.lblTotalRecordsSub);
                    TextView lblSubParts = (TextView) findViewById(R.id.lblSubParts);

                    int subCount = sublistView.getCount();
                    lblTotalRecordsSub.setText(" : " + String.valueOf(subCount));

                    // With no substitutes the heading, count and list are removed from layout, and
                    // the main list is given a fixed 300dp height.
                    if (subCount == 0) {
                        sublistView.setVisibility(View.GONE);
                        lblSubParts.setVisibility(View.GONE);
                        lblTotalRecordsSub.setVisibility(View.GONE);

                        ViewGroup.LayoutParams params = mainlistView.getLayoutParams();
                        int PixelCount;
                        PixelCount = 300;
                        // 300dp converted to pixels, e.g. 600px at a display density of 2.0.
                        int pxs = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, PixelCount, getResources().getDisplayMetrics());
                        params.height = pxs;


                        mainlistView.setLayoutParams(params);
                        mainlistView.requestLayout();

                    }
                }
            });

        } catch (final Exception e) {
            // The toast, like the views, needs the main looper.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(PartDetailsActivity.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * True only when an active network exists and reports connected; a missing active network
     * counts as offline.
     */
    private boolean NetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * A failed lookup shows its message in a toast and leaves the substitute list empty and its
     * labels visible.
     */
    private class Connection extends AsyncTask {
        /**
         * Executed once per onCreate; the catch here is a second guard, as GetSubstitutionParts
         * already catches its own exceptions and returns nothing.
         */
        @Override
        protected Object doInBackground(Object... arg0) {
            try {
                GetSubstitutionParts();
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * Same parsing and row text as FromJSONtoArrayList, but reads the array under
     * GetSubstitutionPartsResult; it runs on the main thread through ShowSubParts, so its error
     * toast can be shown.
     */
    private List<clsPartDetals> FromJSONtoArrayList_SubParts(String strFromJSONData) {
        String alldata = "";
        String address = "";
        String distance = "";
        List<clsPartDetals> listItems = new ArrayList<clsPartDetals>();

        try {
            JSONObject jsonResponse = new JSONObject(strFromJSONData);
            JSONArray jsonArray = jsonResponse.getJSONArray("GetSubstitutionPartsResult");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObject = (JSONObject) jsonArray.get(i);

                String strPartNumber = jObject.getString("PartNumber");
                String RFID = "RFID    : " + jObject.getString("RFID") + System.getProperty("line.separator");
                RFID = RFID + "Part#  : " + strPartNumber + System.getProperty("line.separator");
                String SHEDID = "Shed# : " + jObject.getString("ShedID") + System.getProperty("line.separator");
                String BinLocation = "Bin#    : " + jObject.getString("BinLocation") + System.getProperty("line.separator");

                address = jObject.getString("Address");

                double dist = jObject.getDouble("Distance");
                int finalDistance = (int) Math.round(dist);

                Double Latitude = jObject.getDouble("Latitude");
                Double Longitude = jObject.getDouble("Longitude");

                alldata = RFID + SHEDID + BinLocation;
                alldata = alldata.trim();
                distance = "Distance : " + String.valueOf(finalDistance) + " mi";

                listItems.add(new clsPartDetals(alldata, address, distance, Latitude, Longitude));
            }
        } catch (Exception e) {
            Toast.makeText(this, e.toString(),
                    Toast.LENGTH_LONG).show();
            Log.e("PartDetailsActivity", "Click On FromJSONtoArrayList");
        }

        return listItems;
    }

    /**
     * Sets the substitute adapter and a row click handler on the substitute list; the caller reads
     * the row count and hides the section when it is empty.
     */
    private void ShowSubParts(final String strFromJSONData_sub) {
        List<clsPartDetals> subpartdetail = FromJSONtoArrayList_SubParts(strFromJSONData_sub);

        final ListView sublistView = (ListView) findViewById(R.id.lstSubPartsView);

        ArrayAdapter<clsPartDetals> subadapter = new clsAdapter(this, android.R.layout.simple_list_item_1, subpartdetail);
        sublistView.setAdapter(subadapter);

        sublistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            String strLatitude;
            String strLongitude;
            String address;

            // Behaves the same as the main list's click handler, except that the highlight loop
            // covers the substitute list's rows and the popup is anchored to the substitute list.
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                try {
                    LinearLayout linearLayoutParent = (LinearLayout) view;
                    TextView myaddress = (TextView) linearLayoutParent.getChildAt(1);
                    address = myaddress.getText().toString().trim();
                    TextView myLatitude = (TextView) linearLayoutParent.getChildAt(3);
                    strLatitude = myLatitude.getText().toString().trim();
                    TextView myLongitude = (TextView) linearLayoutParent.getChildAt(4);
                    strLongitude = myLongitude.getText().toString().trim();
                    ImageView imgLoc = (ImageView) linearLayoutParent.getChildAt(2);

                    imgLoc.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                        }
                    });

                } catch (Exception e) {
                    address = "Exception Error";
                    Log.e("PartDetailsActivity", "Click On mylistview");
                }


                for (int j = 0; j < parent.getChildCount(); j++) {
                    parent.getChildAt(j).setBackgroundColor(Color.parseColor("#EBF7FB"));
                }

                view.setBackgroundColor(Color.parseColor("#FFEFA8"));

                LayoutInflater layoutInflater
                        = (LayoutInflater) getBaseContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);

                View popupView = layoutInflater.inflate(R.layout.popup_layout, null);
                final PopupWindow popupWindow = new PopupWindow(
                        popupView,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);

                popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                Button btnDismiss = (Button) popupView.findViewById(R.id.dismiss);
                btnDismiss.setOnClickListener(new Button.OnClickListener() {

                    public void onClick(View v) {
                        popupWindow.dismiss();
                    }
                });

                // "~" splitting works as in the main list: the first two parts are joined by a
                // blank line and any third part is dropped.
                String[] strTempAddress = address.split("~");

                if (strTempAddress.length > 1) {
                    address = strTempAddress[0] + System.getProperty("line.separator") + System.getProperty("line.separator") + strTempAddress[1];
                }

                TextView viewPopupContent = (TextView) popupView.findViewById(R.id.viewPopupContent);

                viewPopupContent.setMovementMethod(new ScrollingMovementMethod());
                viewPopupContent.setText(address);

                viewPopupContent.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {

                        // The API-level split matches the main list: text clipboard below 11,
                        // ClipData clip from 11 on.
                        if (android.os.Build.VERSION.SDK_INT < 11) {
                            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            clipboard.setText(viewPopupContent.getText());
                        } else {
                            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                            android.content.ClipData clip = android.content.ClipData.newPlainText("text label", viewPopupContent.getText());
                            clipboard.setPrimaryClip(clip);
                        }

                        Toast.makeText(getApplicationContext(),
                                "Address Copied",
                                Toast.LENGTH_SHORT).show();


                    }
                });

                popupWindow.showAsDropDown(sublistView, 20, 70);
            }
        });
    }

    @Override
    public void onBackPressed() {

        Intent myIntent = new Intent(PartDetailsActivity.this, HomeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("MarketPartAct", strMarket);
        bundle.putString("PartNumberPartAct", strPart);
        myIntent.putExtras(bundle);
        // Here CLEAR_TOP is used, unlike the back button's NEW_TASK flag, so an existing
        // HomeActivity in the task is brought forward with activities above it cleared.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);


        finish();

    }

}
