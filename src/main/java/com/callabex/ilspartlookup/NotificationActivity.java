/*
 * Lists the parts that a notification reports as issued to the user, lets the user tick the parts
 * they did not take, and sends those back to a web service. onCreate checks for the stored
 * user-name file, cancels the notification that opened the screen, and parses the JSON from the
 * intent into objNotification, which backs the list adapter. showResult joins the ticked rows into
 * one tagged string and posts it through UpdateNotificationDetails on a background thread. An "OK"
 * reply sends the user back to HomeActivity after a toast; any other reply is shown in a dialog.
 */
package com.callabex.ilspartlookup;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationActivity extends AppCompatActivity {
    /**
     * Built in onCreate over objNotification; showResult reads each row's box state back through
     * getBox.
     */
    clsNotificationAdapter boxAdapter;
    /**
     * Must be filled by initNotificationDetails before the adapter is created, because the adapter
     * is given this list.
     */
    ArrayList<clsNotification> objNotification = new ArrayList<clsNotification>();
    /**
     * strData first holds the incoming JSON, then UpdateNotificationDetails overwrites it with the
     * server's reply.
     */
    private String UserID,strData;
    private ArrayList<String> NotificationDetails = new ArrayList<String>();
    /**
     * Keeps the reply dialog; it can only be closed with its OK button because touches outside it
     * are ignored.
     */
    private AlertDialog mDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        setTitle("WA VESPER - ISSUED PARTS");

        // Lifts StrictMode's limits on the main thread, as the other screens do. The web call in
        // UpdateNotificationDetails runs in the background (see showResult).
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        File fileUserName = new File(getFilesDir(), "UserName.txt");
        // Redirects to MainActivity and closes this activity without building the list.
        if (!fileUserName.exists()) {
            Intent myIntent = new Intent(NotificationActivity.this, MainActivity.class);
            startActivity(myIntent);
            finish();
        } else {
            TextView lblHeaderMessage = (TextView)findViewById(R.id.lblHeaderMessage);
            lblHeaderMessage.setText("The following parts have been issued to you. If you did not take one of these parts , please check the corresponding box.");
            Bundle extras = getIntent().getExtras();
            // The launching intent must carry extras; getInt returns 0 if "notificationId" is
            // missing.
            int id = extras.getInt("notificationId");
            UserID = extras.getString("UserID");
            strData = extras.getString("strData");

            NotificationManager myNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            myNotificationManager.cancel(id);
            initNotificationDetails(UserID,strData);
            boxAdapter = new clsNotificationAdapter(this, objNotification);

            ListView lvMain = (ListView) findViewById(R.id.lstViewNotification);
            lvMain.setAdapter(boxAdapter);
        }


    }

    public void showResult(View v) {
        String strEPCID = "";

        // encode each checked part as a tagged EPC/shed record
        for (clsNotification p : boxAdapter.getBox()) {
            if (p.box){
                strEPCID = strEPCID +  "_I|_E|" + p.EPIC + "_!E|_S|" + p.ShedID + "_!S|_!I|";
            }
        }
        final ProgressDialog dialog = new ProgressDialog(NotificationActivity.this);
        dialog.setMessage("Wait...");
        dialog.setIndeterminate(true);
        dialog.setCancelable(true);
        dialog.show();

        // The update runs in the background while the dialog shows; its reply is handled on the
        // main thread, which closes the dialog.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... arg0) {
                // arg0[0] is the strEPCID passed to execute.
                return UpdateNotificationDetails(UserID, (String) arg0[0]);
            }

            @Override
            protected void onPostExecute(Object result) {
                // The user may have left the screen while the update ran; a destroyed screen has no
                // window for the dialogs.
                if (isDestroyed()) {
                    return;
                }
                String Status = (String) result;
                // After a failed request the reply is empty, so the else branch shows a dialog
                // with no message after the exception toast.
                if (Status.equals("OK")) {
                    dialog.dismiss();
                    Toast.makeText(NotificationActivity.this,"The selected part(s) are marked as not issued" ,Toast.LENGTH_LONG ).show();
                    // The 3.5-second delay lets the long toast be read before the screen switches.
                    Handler mHandler = new Handler();
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent myIntent = new Intent(NotificationActivity.this, HomeActivity.class);
                            startActivity(myIntent);
                            finish();
                        }
                    }, 3500);
                }else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(NotificationActivity.this);
                    builder.setMessage(Status)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });
                    mDialog = builder.create();
                    mDialog.show();
                    mDialog.setCanceledOnTouchOutside(false);
                    dialog.dismiss();
                }
            }
        }.execute(strEPCID);

    }

    public void showBack(View v) {
        Intent myIntent = new Intent(this, HomeActivity.class);
        startActivity(myIntent);
        finish();
    }

    /**
     * The JSON must be an object whose "GetNotificationJsonResult" array holds objects with RFID,
     * ShedName, PartNumber, IssueDate and ShedID strings. Any error ends the loop, keeps the rows
     * added so far and shows a toast.
     */
    private void initNotificationDetails(String UserID, String strData) {
        try {
            String strFromJSONData = strData;
            JSONObject jsonResponse;
            jsonResponse = new JSONObject(strFromJSONData);
            JSONArray jsonArray =  jsonResponse.getJSONArray("GetNotificationJsonResult");
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject jObject = (JSONObject) jsonArray.get(i);
                String EPCID = jObject.getString("RFID");
                String ShedName =  jObject.getString("ShedName");
                String PartNumber =  jObject.getString("PartNumber");
                String IssueDate = jObject.getString("IssueDate");
                String ShedID = jObject.getString("ShedID");
                // A row with an empty issue date keeps flag "1", the same as one issued more than
                // 24 hours ago.
                String IssueFlag = "1";
                if (IssueDate.length() > 0) {
                    // The server time is read as UTC and then written again in the device's zone,
                    // so 10:00:00 PM UTC shows as 05:00:00 PM in a zone five hours behind.
                    SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
                    df.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date date = df.parse(IssueDate);
                    df.setTimeZone(TimeZone.getDefault());
                    IssueDate =  df.format(date);
                    // Formatting the current time and parsing it back drops the milliseconds, so
                    // the difference is counted in whole seconds.
                    String strCurrentDate = df.format(new Date());
                    long diffInMillisec = df.parse(strCurrentDate).getTime() - date.getTime();
                    long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMillisec);
                    // Integer division gives whole hours, so the flag is "1" only from 25 hours
                    // up: 90000 s gives 25 and "1", while 89999 s gives 24 and "0". An issue time
                    // in the future gives a negative value and "0".
                    long h = diffInSec / 3600;
                    if (h > 24) {
                        IssueFlag = "1";
                    } else {
                        IssueFlag = "0";
                    }
                }
                objNotification.add(new clsNotification(EPCID, ShedName, PartNumber, IssueDate, ShedID, IssueFlag, false));
            }
        } catch (Exception e) {
            Toast.makeText(this, e.toString() + "--initNotificationDetails", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Only the first line of the reply is read; it must be a JSON object with an
     * "UpdateNotificationJsonResult" string, which is returned.
     */
    private String UpdateNotificationDetails(String UserID, String EPCID) {
        // Resetting the field makes any failure return an empty string instead of the old JSON.
        strData = "";
        try {
            String UrlwebServices = getResources().getString(R.string.url_andriod_service);
            URL json = new URL(UrlwebServices + "/UpdateNotificationJson/" + UserID + "/" + EPCID);
            URLConnection jc = json.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getInputStream()));
            String strFromJSONData = reader.readLine();
            reader.close();
            strData = new JSONObject(strFromJSONData).getString("UpdateNotificationJsonResult");
        } catch (final Exception e) {
            // This runs in the background, so the toast is shown from the main thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    Toast.makeText(NotificationActivity.this, e.toString(), Toast.LENGTH_LONG).show();
                }
            });
        }
        return strData;
    }

    @Override
    public void onBackPressed()
    {
        Intent myIntent = new Intent(this, HomeActivity.class);
        // Unlike showBack, this clears any activities above an existing HomeActivity in the task.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        finish();
    }
}
