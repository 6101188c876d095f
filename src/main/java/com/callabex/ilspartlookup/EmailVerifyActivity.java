/*
 * Takes an email from the form, checks for a connected network and a non-empty value, then shows a
 * progress dialog and starts Connection. Connection calls VerifyEmail on a worker thread, which
 * sends the email to the web service and pulls one field out of the one-line JSON reply. The
 * result is posted to the main looper, where the dialog is dismissed and the reply either moves
 * the user on or is shown in the label. The click handler and the task share strEmail and dialog,
 * so both must be set before execute() is called.
 */
package com.callabex.ilspartlookup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * Shown by MainActivity while EmailVerification.txt is missing, and from its Register button. The
 * email is sent to VerifyEmail/{email}. On "OK" the marker file is written and MainActivity runs
 * its routing again.
 */
public class EmailVerifyActivity extends AppCompatActivity {

    /**
     * Created anew on each valid click and dismissed by the runnable that Connection posts.
     */
    ProgressDialog dialog;
    /**
     * Trimmed email from the last click. It is both the request path segment and the content
     * written to EmailVerification.txt.
     */
    String strEmail = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_verify);
        setTitle("WA VESPER - VERIFY EMAIL");

        // On API levels above 9 the thread policy is replaced with one that permits everything, so
        // StrictMode does not flag disk or network work on this thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();

            StrictMode.setThreadPolicy(policy);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Declared final so the anonymous click listener can read them.
        final EditText txtEmail = (EditText) findViewById(R.id.txtEmail);
        final TextView lblMessage = (TextView) findViewById(R.id.lblMessage);
        lblMessage.setText("");

        Button btnVerify = (Button) findViewById(R.id.btnVerify);
        btnVerify.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {

                // When no network is connected, only the notice screen opens. The email field is
                // not read and no request is sent.
                if (!NetworkAvailable()) { // Invoke the intent to show InterNet Connection Message
                    Intent myIntent = new Intent(EmailVerifyActivity.this, CheckInternetConnection.class);
                    startActivity(myIntent);
                } else {
                    strEmail = txtEmail.getText().toString().trim();

                    // Because of the trim, input of only spaces such as "   " becomes "" and gets
                    // this message.
                    if (strEmail.length() == 0) {
                        lblMessage.setText("Please Enter Email");
                        txtEmail.requestFocus();
                    } else {
                        // Background method call
                        dialog = new ProgressDialog(EmailVerifyActivity.this);
                        dialog.setMessage("Wait...");
                        dialog.setIndeterminate(true);
                        // The user can dismiss the dialog with back. The request keeps running and
                        // its result is still handled.
                        dialog.setCancelable(true);
                        dialog.show();

                        new Connection().execute();
                    }
                }
            }
        });
    }

    /**
     * Runs VerifyEmail off the main thread, then posts the result back to the main looper.
     */
    private class Connection extends AsyncTask {
        @Override
        protected Object doInBackground(Object... arg0) {

            try {
                // VerifyEmail catches its own errors and returns "" instead of throwing.
                final String strResult = VerifyEmail(strEmail);

                // Views and the dialog must be touched on the UI thread, so the rest of the work
                // is queued on the main looper.
                Handler handler = new Handler(getApplicationContext().getMainLooper());
                handler.post(new Runnable() {

                    public void run() {
                        dialog.dismiss();
                        // Only "OK" moves on. Any other reply is shown in the label, and ""
                        // leaves it blank.
                        if (strResult.equals("OK")) {
                            try {
                                // MODE_PRIVATE replaces any earlier content, so the file ends up
                                // holding the verified email.
                                FileOutputStream fos = openFileOutput("EmailVerification.txt", MODE_PRIVATE);
                                fos.write(strEmail.getBytes());
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            Intent myIntent = new Intent(EmailVerifyActivity.this, MainActivity.class);
                            // CLEAR_TOP removes the activities above an existing MainActivity, and
                            // finish() removes this screen in any case.
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(myIntent);
                            finish();
                        } else {
                            TextView lblMessage = (TextView) findViewById(R.id.lblMessage);
                            lblMessage.setText(strResult);
                        }
                    }

                });
            } catch (Exception e) {
            }
            // No onPostExecute is defined, so this return value goes unused.
            return null;
        }
    }

    /**
     * Returns VerifyEmailResult from the first line of the reply, or "" on any error.
     */
    private String VerifyEmail(String strEmail) {
        String strResult = "";
        try {
            String UrlwebServices = getResources().getString(R.string.url_andriod_service);
            URL json = new URL(UrlwebServices + "/VerifyEmail/" + strEmail);
            URLConnection jc = json.openConnection();
            BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getInputStream()));
            // Only the first line of the response is read, so the JSON must arrive on one line.
            String strline = reader.readLine();
            reader.close();
            // A reply such as {"VerifyEmailResult":"OK"} yields "OK". A reply that is not a JSON
            // object, or that lacks the key, throws and falls to the catch.
            strResult = new JSONObject(strline).getString("VerifyEmailResult");
        } catch (Exception e) {
            strResult = "";
        }
        return strResult;
    }

    /**
     * True only when there is an active network and it reports itself connected. A null active
     * network counts as offline.
     */
    private boolean NetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            return true;
        } else
            return false;
    }
}
