/*
 * Lets a signed-in user search for a part, open other screens, sign out and hear about issued
 * parts. onCreate first checks for UserName.txt. Only when that file exists are the form, buttons
 * and extras wired and NotificationConnection started with the user ID from clsWarehouse. A search
 * validates the two fields, fills strLatitude and strLongitude through GetCurrentLocation, and
 * starts Connection, which builds a request path from those fields, fetches it through CallService
 * and posts the start of PartDetailsActivity to the main looper. NotificationConnection uses the
 * same CallService, counts the entries with NotificationCount and posts ShowNotification only when
 * the count is above zero.
 */
package com.callabex.ilspartlookup;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part search screen shown after sign-in. Search looks the part up near the device's last known
 * position and opens PartDetailsActivity with the reply. On opening, parts issued to the user are
 * fetched and announced with a status-bar notification that opens NotificationActivity.
 */
public class HomeActivity extends AppCompatActivity {

    /**
     * Used both to create the channel on API 26+ and to build the notification, so the two uses
     * must share this one value.
     */
    private static final String CHANNEL_ID = "IssuedParts";
    /**
     * Serves as the notify id, the PendingIntent request code and the notificationId extra.
     * Posting again with it replaces the earlier notification instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    ProgressDialog dialog;
    /**
     * Set from clsWarehouse.GetUserID just before NotificationConnection runs, and used as a path
     * segment of its request.
     */
    String strUserID = "";
    /**
     * strMarket and strPartNumber hold the trimmed fields of the last search. Connection reads
     * them both for the request and for the extras it passes on.
     */
    String strMarket = "";
    String strPartNumber = "";
    /**
     * Kept as text because they go into the request path and the extras unchanged. "0.0" is what
     * gets sent when no position is known.
     */
    String strLatitude = "0.0";
    String strLongitude = "0.0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        setTitle("WA VESPER - HOME");

        // Above API 9 the thread policy is replaced with one that permits everything, so
        // StrictMode does not flag disk or network work on this thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();

            StrictMode.setThreadPolicy(policy);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The presence of this file is the sign-in check, and the logout handler below deletes it.
        File fileUserName = new File(getFilesDir(), "UserName.txt");
        // Redirects to MainActivity without wiring the screen or fetching issued parts.
        if (!fileUserName.exists()) {
            Intent myIntent = new Intent(HomeActivity.this, MainActivity.class);
            // Started without CLEAR_TOP and without finish(), unlike the logout path.
            startActivity(myIntent);
        } else {
            final TextView lblMessage = (TextView) findViewById(R.id.lblMessage);
            lblMessage.setText("");
            final EditText txtMarket = (EditText) findViewById(R.id.txtMarket);
            final EditText txtPartNumber = (EditText) findViewById(R.id.txtPartNumber);

            // PartDetailsActivity sends the last search back under these keys.
            Bundle extras = getIntent().getExtras();
            // getExtras() is null when the starting intent carries none. Each key is applied only
            // when present, so a missing one leaves that field as the layout set it.
            if (extras != null) {
                String strMarketPartAct = extras.getString("MarketPartAct");
                String strPartNumberPartAct = extras.getString("PartNumberPartAct");
                if (strMarketPartAct != null) {
                    txtMarket.setText(strMarketPartAct);
                }
                if (strPartNumberPartAct != null) {
                    txtPartNumber.setText(strPartNumberPartAct);
                }
            }

            Button btnSearch = (Button) findViewById(R.id.btnSearch);
            btnSearch.setOnClickListener(new View.OnClickListener() {

                public void onClick(View arg0) {

                    if (!NetworkAvailable()) { // Invoke the intent to show InterNet Connection Message
                        Intent myIntent = new Intent(HomeActivity.this, CheckInternetConnection.class);
                        startActivity(myIntent);
                    } else {
                        // The trimmed values go into the fields that Connection reads, so they
                        // must be set before execute().
                        strMarket = txtMarket.getText().toString().trim();
                        strPartNumber = txtPartNumber.getText().toString().trim();

                        // Market is checked before part number, and only the first empty field
                        // is reported.
                        if (strMarket.length() == 0) {
                            lblMessage.setText("Please Enter Market");
                            txtMarket.requestFocus();
                        } else if (strPartNumber.length() == 0) {
                            lblMessage.setText("Please Enter Part Number");
                            txtPartNumber.requestFocus();
                        } else {
                            // Clears any earlier validation message before the lookup starts.
                            lblMessage.setText("");
                            // Runs on the main thread before the task starts, so the request
                            // carries this search's coordinates, or "0.0" for both.
                            GetCurrentLocation();

                            // Background method call
                            dialog = new ProgressDialog(HomeActivity.this);
                            dialog.setMessage("Wait...");
                            dialog.setIndeterminate(true);
                            // Back can dismiss the dialog, but the lookup still runs and still
                            // opens the details screen.
                            dialog.setCancelable(true);
                            dialog.show();

                            new Connection().execute();
                        }
                    }
                }
            });

            Button btnShedAccess = (Button) findViewById(R.id.btnShedAccess);
            btnShedAccess.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    Intent myIntent = new Intent(HomeActivity.this, AuthActivity.class);
                    startActivity(myIntent);
                }
            });

            Button btnChangePassword = (Button) findViewById(R.id.btnChangePassword);
            btnChangePassword.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    Intent myIntent = new Intent(HomeActivity.this, ChangePasswordActivity.class);
                    startActivity(myIntent);
                }
            });

            ImageView ImgLogout = (ImageView) findViewById(R.id.imgLogout);
            ImgLogout.setOnClickListener(new View.OnClickListener() {

                public void onClick(final View arg0) {

                    // Logout needs a network. Without one, nothing is cleared and the user stays
                    // signed in.
                    if (!NetworkAvailable()) { // Invoke the intent to show InterNet Connection Message
                        Intent myIntent = new Intent(HomeActivity.this, CheckInternetConnection.class);
                        startActivity(myIntent);
                    } else {
                        clsWarehouse objWarehouse = new clsWarehouse();
                        // Logout is called with the tapped view's context before any local file is
                        // removed.
                        objWarehouse.Logout(arg0.getContext());


                        // Once UserName.txt is gone, the next creation of this screen redirects to
                        // MainActivity. system.log and NOKE.log are removed along with it, each
                        // only if present.
                        File traceFile = new File(getFilesDir(), "UserName.txt");
                        if (traceFile.exists()) {
                            traceFile.delete();
                        }

                        File traceFile1 = new File(getFilesDir(), "system.log");
                        if (traceFile1.exists()) {
                            traceFile1.delete();
                        }


                        File traceFile2 = new File(getFilesDir(), "NOKE.log");
                        if (traceFile2.exists()) {
                            traceFile2.delete();
                        }

                        Intent myIntent = new Intent(HomeActivity.this, MainActivity.class);
                        // CLEAR_TOP removes the activities above an existing MainActivity, and
                        // finish() ends this screen in any case.
                        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(myIntent);
                        finish();
                    }
                }
            });

            // Issued parts are fetched once per creation of this screen.
            strUserID = new clsWarehouse().GetUserID(this);
            // Started after strUserID is set, because the task builds its request path from that
            // field.
            new NotificationConnection().execute();
        }
    }

    /**
     * Sets strLatitude and strLongitude from the last known GPS position, else the last known
     * network position. Both stay "0.0" when neither is available or permission is missing.
     */
    private void GetCurrentLocation() {
        // Reset first, so a failed lookup sends "0.0" rather than the previous search's position.
        strLatitude = "0.0";
        strLongitude = "0.0";
        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // GPS is tried first. The network provider is asked only when GPS has no last known
            // position.
            Location location = LastKnownLocation(locationManager, LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = LastKnownLocation(locationManager, LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                strLatitude = String.valueOf(location.getLatitude());
                strLongitude = String.valueOf(location.getLongitude());
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns the provider's last known position or null, so the caller needs only a null check to
     * cover every failure.
     */
    private Location LastKnownLocation(LocationManager locationManager, String provider) {
        try {
            return locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            return null;
        } catch (Exception e) {
            // An unknown provider is treated like one without a position.
            return null;
        }
    }

    /**
     * Runs the part lookup off the main thread, then opens PartDetailsActivity from the main
     * looper.
     */
    private class Connection extends AsyncTask {
        @Override
        protected Object doInBackground(Object... arg0) {

            try {
                // Market and part are percent-encoded but the coordinates are not. For example,
                // market "North West" and part "A/1" with no known position give
                // /GetDataJson/North%20West/A%2F1/0.0/0.0.
                final String strFromJSONData = CallService("/GetDataJson/" + Uri.encode(strMarket) + "/" + Uri.encode(strPartNumber) + "/" + strLatitude + "/" + strLongitude);

                // The details screen must be started from the UI thread, so the start is queued on
                // the main looper.
                Handler handler = new Handler(getApplicationContext().getMainLooper());
                handler.post(new Runnable() {

                    public void run() {
                        dialog.dismiss();

                        // The details screen opens even when CallService returned "", in which
                        // case FromJSONData is empty.
                        Intent myIntent = new Intent(HomeActivity.this, PartDetailsActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("Market", strMarket);
                        bundle.putString("PartNumber", strPartNumber);
                        bundle.putString("FromJSONData", strFromJSONData);
                        bundle.putString("CurrentLatitude", strLatitude);
                        bundle.putString("CurrentLongitude", strLongitude);
                        myIntent.putExtras(bundle);
                        startActivity(myIntent);
                    }

                });
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * Returns the first line of the web service's reply to {url_andriod_service}/strPath, or "" on
     * any error.
     */
    private String CallService(String strPath) {
        // Stays "" when the body is empty or when any step throws.
        String strData = "";
        try {
            String UrlwebServices = getResources().getString(R.string.url_andriod_service);
            URL json = new URL(UrlwebServices + strPath);
            URLConnection jc = json.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getInputStream()));
            // Only the first line of the response is read, so the JSON must arrive on one line.
            String strline = reader.readLine();
            reader.close();
            // readLine() returns null when the body has no data, and in that case "" is kept.
            if (strline != null) {
                strData = strline;
            }
        } catch (Exception e) {
            strData = "";
        }
        return strData;
    }

    /**
     * Fetches the parts issued to the user and, when there are any, posts the notification from
     * the main looper.
     */
    private class NotificationConnection extends AsyncTask {
        @Override
        protected Object doInBackground(Object... arg0) {

            try {
                // The user ID goes into the path as it is, giving
                // /GetNotificationJson/{strUserID}.
                final String strData = CallService("/GetNotificationJson/" + strUserID);
                // The count is taken on the worker thread, so a count of 0, which includes an
                // unparsable reply, skips the post entirely.
                final int intCount = NotificationCount(strData);

                if (intCount > 0) {
                    Handler handler = new Handler(getApplicationContext().getMainLooper());
                    handler.post(new Runnable() {

                        public void run() {
                            // strData is the whole raw reply, and it is carried into the
                            // notification's intent.
                            ShowNotification(strUserID, strData, intCount);
                        }

                    });
                }
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * Number of entries in GetNotificationJsonResult, or 0 when the reply cannot be parsed.
     */
    private int NotificationCount(String strData) {
        try {
            // A reply of {"GetNotificationJsonResult":[{…},{…}]} gives 2. A reply of "", or one
            // without that array, throws and gives 0.
            JSONArray jsonArray = new JSONObject(strData).getJSONArray("GetNotificationJsonResult");
            return jsonArray.length();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Posts the issued-parts notification. Tapping it opens NotificationActivity with the extras
     * that screen reads: notificationId, UserID and strData.
     */
    private void ShowNotification(String strUserID, String strData, int intCount) {
        NotificationManager myNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from API 26. Creating one that already exists with the same settings
        // leaves it as it is, so this can run on every call.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Issued parts", NotificationManager.IMPORTANCE_DEFAULT);
            myNotificationManager.createNotificationChannel(channel);
        }

        Intent myIntent = new Intent(HomeActivity.this, NotificationActivity.class);
        myIntent.putExtra("notificationId", NOTIFICATION_ID);
        myIntent.putExtra("UserID", strUserID);
        myIntent.putExtra("strData", strData);

        // FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent, so a tap opens the
        // newest strData. FLAG_IMMUTABLE, added from API 23, keeps the intent's contents from
        // being filled in by others.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= 23) {
            flags = flags | PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(HomeActivity.this, NOTIFICATION_ID, myIntent, flags);

        // The content text includes the count, so a count of 3 gives "3 part(s) have been issued
        // to you". Auto-cancel removes the notification once it is tapped.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(HomeActivity.this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle("Issued parts")
                .setContentText(intCount + " part(s) have been issued to you")
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        myNotificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * True only when an active network exists and reports itself connected. No active network
     * counts as offline.
     */
    private boolean NetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            return true;
        } else
            return false;
    }

    /**
     * Back from home goes to the launcher and ends the app's process, as on the sign-in screen.
     */
    @Override
    public void onBackPressed() {
        finish();
        // ACTION_MAIN with CATEGORY_HOME brings up the device's home screen.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
        finish();
        System.exit(0);
    }
}
