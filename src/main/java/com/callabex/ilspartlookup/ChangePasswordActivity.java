/*
 * Lets a signed-in user change their password through a remote service, and also offers logout.
 * Submit validates the three fields on the main thread and shows a progress dialog. It then runs
 * Connection in the background, which rereads the fields, calls ChangePasswordResult and posts the
 * outcome back to the main looper. The dialog field is shared by the click handler that creates it
 * and the posted runnable that dismisses it, so Connection must only start once the dialog exists.
 * A successful change or a logout deletes saved session files and returns to MainActivity with the
 * screens above it cleared.
 */
package com.callabex.ilspartlookup;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONStringer;

public class ChangePasswordActivity extends AppCompatActivity {

    /**
     * Read once in onCreate, and later appended by ChangePasswordResult to the request path, so it
     * must be loaded before Submit can start a request.
     */
    String strUserID = "";
    /**
     * Supplies the user ID read in onCreate; the logout handler creates its own separate instance
     * rather than using this one.
     */
    clsWarehouse objWarehouse = new clsWarehouse();
    /**
     * Created by the Submit handler just before Connection starts, and dismissed by the runnable
     * that Connection posts back to the main thread.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        setTitle("WA VESPER - CHANGE PASSWORD");
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final EditText txtOldPassword = (EditText) findViewById(R.id.txtOldPassword);
        final EditText txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
        final EditText txtConfirmPassword = (EditText) findViewById(R.id.txtConfirmPassword);
        final TextView lblMessage = (TextView) findViewById(R.id.lblMessage);
        lblMessage.setText(" ");
        strUserID = objWarehouse.GetUserID(getApplicationContext());

        Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Connectivity is checked before any validation; with no active network the check
                // screen opens and the typed fields keep their contents.
                if (!NetworkAvailable()) { // Invoke the intent to show InterNet Connection Message
                    Intent myIntent = new Intent(ChangePasswordActivity.this, CheckInternetConnection.class);
                    startActivity(myIntent);
                } else {
                    String strOldPassword = txtOldPassword.getText().toString().trim();
                    String strNewPassword = txtNewPassword.getText().toString().trim();
                    String strConfirmPassword = txtConfirmPassword.getText().toString().trim();

                    // Checks run in this order and stop at the first failure, each writing its
                    // message to lblMessage and focusing the field at fault. Lengths count
                    // characters after trimming, so a new password typed as "  abc12 " trims to 5
                    // characters and is rejected.
                    if (strOldPassword.length() == 0) {
                        lblMessage.setText("Please Enter Old Password");
                        txtOldPassword.requestFocus();
                    } else if (strNewPassword.length() < 6) {
                        lblMessage.setText("Please Enter atleast 6 digit New Password");
                        txtNewPassword.requestFocus();
                    } else if (strConfirmPassword.length() == 0) {
                        lblMessage.setText("Please Enter Confirm Password");
                        txtConfirmPassword.requestFocus();
                    } else if (!strNewPassword.equals(strConfirmPassword)) {
                        lblMessage.setText("New password and confirm new password should match");
                        txtConfirmPassword.requestFocus();
                    } else {
                        // Rejects '/', '\' or '|' in either password; the check runs on the two
                        // strings joined together, so one such character in either field fails it.
                        // The '|' case matters because the request body joins old and new
                        // passwords with '|'.
                        Pattern pat = Pattern.compile("[/\\\\|]");
                        Matcher m = pat.matcher(strOldPassword + strNewPassword);
                        if (m.find()) {
                            lblMessage.setText("Special characters not allowed");
                            txtNewPassword.requestFocus();
                        } else {
                            // Background method call
                            dialog = new ProgressDialog(ChangePasswordActivity.this);
                            dialog.setMessage("Wait...");
                            dialog.setIndeterminate(true);
                            // The user can dismiss the dialog, but the background request keeps
                            // running and its result is still handled when it arrives.
                            dialog.setCancelable(true);
                            dialog.show();

                            new Connection().execute();
                        }
                    }
                }
            }
        });
        Button btnClear = (Button) findViewById(R.id.btnClear);
        btnClear.setOnClickListener(new View.OnClickListener() {

            public void onClick(View arg0) {
                // Clear resets all three inputs and the message, then returns focus to the first
                // field.
                txtOldPassword.setText(null);
                txtNewPassword.setText(null);
                txtConfirmPassword.setText(null);
                lblMessage.setText(null);
                txtOldPassword.requestFocus();
            }
        });

        ImageView ImgLogout = (ImageView) findViewById(R.id.imgLogout);
        ImgLogout.setOnClickListener(new View.OnClickListener() {

            public void onClick(final View arg0) {

                // Logout is refused without a network connection; otherwise objWarehouse.Logout
                // runs first and the local files are removed afterwards.
                if (!NetworkAvailable()) { // Invoke the intent to show InterNet Connection Message
                    Intent myIntent = new Intent(ChangePasswordActivity.this, CheckInternetConnection.class);
                    startActivity(myIntent);
                } else {
                    clsWarehouse objWarehouse = new clsWarehouse();
                    objWarehouse.Logout(arg0.getContext());


                    // Deleting UserName.txt is what makes MainActivity show the sign-in form
                    // instead of going straight to HomeActivity; the two log files are removed
                    // along with it.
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

                    // FLAG_ACTIVITY_CLEAR_TOP reuses a MainActivity already in the task and drops
                    // the screens above it, and finish closes this one, so Back does not lead back
                    // here.
                    Intent myIntent = new Intent(ChangePasswordActivity.this, MainActivity.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                    finish();
                }
            }
        });
    }

    // Check network connectivity
    private boolean NetworkAvailable() {
        // Returns true only when an active network exists and reports itself connected; a null
        // NetworkInfo counts as offline.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            return true;
        } else
            return false;
    }

    // Service Call for Change Password
    private String ChangePasswordResult(String strUserID, String strOldPassword, String strNewPassword) {

        // Returns the server's ChangePasswordResult string when the status is 200, an empty string
        // for any other status, and "ERROR" when anything throws, such as a timeout, a malformed
        // URL or unparsable JSON. Example: old "pass1" and new "secret9" post
        // {"ChangePasswordInput":{"changePasswordInput":"pass1|secret9"}}.
        String strData = "";
        HttpURLConnection urlConnection = null;

        try {

            JSONStringer jsonStringer = new JSONStringer()
                    .object()
                    .key("ChangePasswordInput")
                    .object()
                    .key("changePasswordInput")
                    .value(strOldPassword + "|" + strNewPassword)
                    .endObject()
                    .endObject();
            String jsonString = jsonStringer.toString();

            String UrlwebServices = getResources().getString(
                    R.string.url_andriod_service);
            String myUrl = UrlwebServices;
            // The user ID becomes the last path segment: the service base URL, then
            // "/ChangePassword/", then strUserID.
            myUrl += "/ChangePassword/" + strUserID;

            URL url = new URL("" + myUrl);

            urlConnection = (HttpURLConnection) url
                    .openConnection();

            urlConnection.setDoOutput(true);

            urlConnection.setRequestMethod("POST");

            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");

            // The byte count uses the platform default charset, the same charset the
            // OutputStreamWriter below uses to encode the body.
            urlConnection.setRequestProperty("Content-Length",
                    "" + Integer.toString(jsonString.getBytes().length));

            urlConnection.setUseCaches(false);

            // Both timeouts are 100,000 ms, so a stalled connect or read can keep the progress
            // dialog up for up to 100 seconds each before the catch runs.
            urlConnection.setConnectTimeout(100000);
            urlConnection.setReadTimeout(100000);
            urlConnection.setRequestProperty("User-Agent", "Test");
            urlConnection.setRequestProperty("Connection", "close");

            urlConnection.connect();

            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    urlConnection.getOutputStream());

            // The body must be fully written and the stream closed before getResponseCode, which
            // completes the request and waits for the reply.
            outputStreamWriter.write(jsonString);
            outputStreamWriter.close();

            int statusCode = urlConnection.getResponseCode();

            Log.d("TRAFFIC", "StatusCode: " + statusCode);

            if (statusCode == 200) {
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream(),
                                "UTF-8"));
                // Only the first line of the response is parsed, so the JSON object has to arrive
                // on a single line.
                String strJsonData = bufferedReader.readLine();
                bufferedReader.close();
                JSONObject json = new JSONObject(strJsonData);
                strData = json.getString("ChangePasswordResult");
            }
            urlConnection.disconnect();
        } catch (Exception e) {
            strData = "ERROR";
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return strData;
    }

    // Service Call for Change Password
    private class Connection extends AsyncTask {
        @Override
        protected Object doInBackground(Object... arg0) {
            // Runs off the main thread. It reads the password fields directly from the views and
            // calls ChangePasswordResult, then posts a runnable to the main looper, because
            // dismissing the dialog, showing toasts and starting activities must happen on the UI
            // thread.
            try {
                final EditText txtOldPassword = (EditText) findViewById(R.id.txtOldPassword);
                final EditText txtNewPassword = (EditText) findViewById(R.id.txtNewPassword);
                final TextView lblMessage = (TextView) findViewById(R.id.lblMessage);

                String strOldPassword = txtOldPassword.getText().toString().trim();
                String strNewPassword = txtNewPassword.getText().toString().trim();
                final String result = ChangePasswordResult(strUserID, strOldPassword, strNewPassword);
                Handler handler = new Handler(getApplicationContext().getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        dialog.dismiss();
                        // Only the exact string "OK" counts as success; anything else, including
                        // "" for a non-200 status or "ERROR" from an exception, is shown as-is in
                        // lblMessage.
                        if (result.equals("OK")) {

                            // Removing the saved user name forces a fresh sign-in with the new
                            // password when MainActivity opens.
                            File traceFile = new File(getFilesDir(), "UserName.txt");
                            if (traceFile.exists()) {
                                traceFile.delete();
                            }

                            Toast toast = Toast.makeText(ChangePasswordActivity.this, "Please login again with new password", Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 150);
                            toast.show();
                            Intent myIntent = new Intent(ChangePasswordActivity.this, MainActivity.class);
                            myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(myIntent);
                            finish();
                        } else
                            lblMessage.setText(result);
                    }
                });


            } catch (Exception e) {
            }
            // Returns null because nothing is passed to onPostExecute; all follow-up work happens
            // in the posted runnable.
            return null;
        }
    }

    @Override
    public void onBackPressed() {

        // Back always goes to HomeActivity with the screens above it cleared, instead of returning
        // to whatever launched this screen.
        Intent myIntent = new Intent(this, HomeActivity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        finish();
    }
}
