/*
 * Decides which screen the user sees first and, for users who reach the form, checks their
 * credentials against a remote service. onCreate tests marker files in the app's private storage
 * in order: a missing end-user agreement or a missing email verification opens that screen, and a
 * saved user name opens HomeActivity. Only when both earlier files exist and no user name is saved
 * are the Sign In, Register and phone-support handlers wired up. Sign In runs Connection, which
 * calls validateUser off the main thread and posts the outcome back through a main-looper Handler.
 */
package com.callabex.ilspartlookup;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.json.JSONStringer;

public class MainActivity extends AppCompatActivity {

    /**
     * Set by the Sign In handler before Connection starts; the runnable posted by Connection
     * dismisses it.
     */
    ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setTitle("Sign In");

        // On API levels above 9 the thread policy is relaxed with permitAll, so StrictMode does
        // not flag disk or network calls made on the main thread.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                    .permitAll().build();

            StrictMode.setThreadPolicy(policy);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final TextView lblMessage = (TextView) findViewById(R.id.lblMessage);
        lblMessage.setText("");

        // Check End-User Agreement
        File isEndUserAgree = new File(getFilesDir(), "EndUserAgree.txt");
        // In each redirect branch MainActivity is not finished, and the form's listeners below are
        // never set.
        if (!isEndUserAgree.exists()) {
            Intent myIntent = new Intent(MainActivity.this, EndUserAgreementActivity.class);
            startActivity(myIntent);
        } else {
            File EmailVerification = new File(getFilesDir(), "EmailVerification.txt");
            if (!EmailVerification.exists()) {
                Intent myIntent = new Intent(MainActivity.this, EmailVerifyActivity.class);
                startActivity(myIntent);
            } else {
                File traceFile = new File(getFilesDir(), "UserName.txt");
                // A saved user name, written by validateUser after a successful sign-in, skips the
                // form and opens HomeActivity directly.
                if (traceFile.exists()) {
                    Intent myIntent = new Intent(MainActivity.this, HomeActivity.class);
                    startActivity(myIntent);
                } else {
                    Button btnSingin = (Button) findViewById(R.id.btnSingin);
                    btnSingin.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View arg0) {

                            // Without a network no validation happens; the check screen opens
                            // instead.
                            if (!NetworkAvailable()) { // Invoke the intent to show InterNet Connection Message
                                Intent myIntent = new Intent(MainActivity.this, CheckInternetConnection.class);
                                startActivity(myIntent);
                            } else {
                                final TextView txtUName = (TextView) findViewById(R.id.txtUserName);
                                final TextView txtPwd = (TextView) findViewById(R.id.txtPassword);
                                final String strtxtUName = txtUName.getText().toString().trim();
                                final String strtxtPwd = txtPwd.getText().toString().trim();

                                // Only emptiness is checked here, after trimming; the server
                                // decides whether the user name and password are valid.
                                if (strtxtUName.length() == 0) {
                                    lblMessage.setText("Please Enter User Name");
                                    txtUName.requestFocus();
                                } else {
                                    if (strtxtPwd.length() == 0) {
                                        lblMessage.setText("Please Enter Password");
                                        txtPwd.requestFocus();
                                    } else {
                                        // Background method call
                                        dialog = new ProgressDialog(MainActivity.this);
                                        dialog.setMessage("Wait...");
                                        dialog.setIndeterminate(true);
                                        // The dialog is cancelable, so the user can hide it while
                                        // the request continues, and the result is still handled.
                                        dialog.setCancelable(true);
                                        dialog.show();

                                        // validateUser rereads both fields itself, so the trimmed
                                        // values here serve only the empty checks.
                                        new Connection().execute();
                                    }
                                }
                            }
                        }

                    });
                    Button btnRegister = (Button) findViewById(R.id.btnRegister);
                    btnRegister.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View arg0) {
                            // Register opens the email verification screen, the same one onCreate
                            // shows when EmailVerification.txt is missing.
                            Intent myIntent = new Intent(MainActivity.this, EmailVerifyActivity.class);
                            startActivity(myIntent);

                        }
                    });

                    TextView lblPhoneSupport = (TextView) findViewById(R.id.lblPhoneSupport);
                    lblPhoneSupport.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View arg0) {

                            // ACTION_DIAL opens the dialer with the support number from the
                            // CallPhone resource filled in; the user still has to place the call.
                            Intent callIntent = new Intent(Intent.ACTION_DIAL);
                            String CallPhone = getResources().getString(R.string.CallPhone);
                            callIntent.setData(Uri.parse("tel:" + CallPhone));
                            try {
                                startActivity(callIntent);
                            } catch (ActivityNotFoundException ex) {
                                Toast.makeText(getApplicationContext(), "yourActivity is not founded", Toast.LENGTH_SHORT).show();
                            }

                        }
                    });
                }
            }
        }
    }

    private class Connection extends AsyncTask {
        @Override
        protected Object doInBackground(Object... arg0) {

            // validateUser runs here on the background thread. Its string goes to a runnable on
            // the main looper, which dismisses the dialog and then either opens HomeActivity on
            // "SUCCESS" or shows the message in lblMessage.
            try {
                final String strResult = validateUser();

                Handler handler = new Handler(getApplicationContext().getMainLooper());
                handler.post(new Runnable() {

                    public void run() {
                        dialog.dismiss();
                        if (strResult.equals("SUCCESS")) {

                            // HomeActivity is started without finishing this activity, so
                            // MainActivity stays below it in the task.
                            Intent myIntent = new Intent(MainActivity.this, HomeActivity.class);
                            startActivity(myIntent);
                        } else {
                            TextView lblMessage = (TextView) findViewById(R.id.lblMessage);
                            lblMessage.setText(strResult);
                        }
                    }

                });
            } catch (Exception e) {
            }
            // Nothing is passed to onPostExecute; the posted runnable does all the UI work.
            return null;
        }
    }

    /**
     * Returns "SUCCESS" or a message for the user; "Application Error" if an exception was thrown
     * along the way.
     */
    private String validateUser() {
        // Holds the server's ValidateUserResult value; it stays empty when the status is not 200,
        // which maps to "Application Error" below.
        String Ecode = "";
        String strResult = "";
        HttpURLConnection urlConnection = null;

        try {
            TextView txtUName = (TextView) findViewById(R.id.txtUserName);
            TextView txtPwd = (TextView) findViewById(R.id.txtPassword);
            String strtxtUName = txtUName.getText().toString().trim();
            String strtxtPwd = txtPwd.getText().toString().trim();

            // Example: user name "user1" and password "pw1" are sent as
            // {"UserData":{"userData":"user1|pw1"}}, so both values travel in one string joined by
            // '|'.
            JSONStringer jsonStringer = new JSONStringer()
                    .object()
                    .key("UserData")
                    .object()
                    .key("userData")
                    .value(strtxtUName + "|" + strtxtPwd)
                    .endObject()
                    .endObject();

            String jsonString = jsonStringer.toString();

            String UrlwebServices = getResources().getString(R.string.url_andriod_service);
            String myUrl = UrlwebServices + "/ValidateUser";
            URL url = new URL("" + myUrl);

            urlConnection = (HttpURLConnection)
                    url.openConnection();

            urlConnection.setDoOutput(true);

            urlConnection.setRequestMethod("POST");

            urlConnection.setRequestProperty("Content-Type",
                    "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");

            // Body length in the platform default charset, matching the charset the
            // OutputStreamWriter uses when it writes the body.
            urlConnection.setRequestProperty("Content-Length",
                    "" + Integer.toString(jsonString.getBytes().length));

            urlConnection.setUseCaches(false);

            // Each timeout is 100,000 ms, which is 100 seconds.
            urlConnection.setConnectTimeout(100000);
            urlConnection.setReadTimeout(100000);

            urlConnection.connect();

            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
                    urlConnection.getOutputStream());

            outputStreamWriter.write(jsonString);
            outputStreamWriter.close();

            int statusCode = urlConnection.getResponseCode();

            Log.d("TRAFFIC", "StatusCode: " + statusCode);

            if (statusCode == 200) {
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(urlConnection.getInputStream(),
                                "UTF-8"));
                // Only the first response line is parsed as the JSON object.
                String strJsonData = bufferedReader.readLine();
                JSONObject jsonObj = new JSONObject(strJsonData);

                Ecode = jsonObj.getString("ValidateUserResult");
            }

            urlConnection.disconnect();

            // Three codes map to error messages, and an empty code also counts as an error. Any
            // other value is treated as success, and that code itself is what gets stored in
            // ec.txt.
            if (Ecode.equals("NOTFOUND")) {
                strResult = "Invalid User Name or Password";
            } else if (Ecode.equals("ERROR") || Ecode.length() == 0) {
                strResult = "Application Error";
            }
            else if (Ecode.equals("LOGGEDIN")) {
                strResult = "User already logged on another device.";
            }
            else {
                try {
                    // UserName.txt is the marker onCreate checks to skip the form, and ec.txt
                    // holds the Base64-encoded code that readFromFile decodes. If either write
                    // throws an IOException it is caught here and strResult stays empty, so the
                    // method returns "".
                    FileOutputStream fos = openFileOutput("UserName.txt", MODE_PRIVATE);
                    fos.write(strtxtUName.getBytes());
                    fos.close();

                    FileOutputStream fos1 = openFileOutput("ec.txt", MODE_PRIVATE);   //Ecode is string variable
                    fos1.write(Base64.encodeToString(Ecode.getBytes(), Base64.DEFAULT).getBytes());
                    fos1.close();

                    strResult = "SUCCESS";
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            // Any other exception, such as a timeout, a bad URL or unparsable JSON, yields
            // "Application Error" and releases the connection.
            strResult = "Application Error";
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return strResult;
    }

    private String readFromFile() {

        String ret = "";

        try {
            // Reads the first line of ec.txt and Base64-decodes it back to the code saved by
            // validateUser. A missing file makes openFileInput throw FileNotFoundException, an
            // IOException, so the method returns "".
            InputStream inputStream = openFileInput("ec.txt");

            BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputStream));
            String inputString = inputReader.readLine();

            String inputString1 = new String(Base64.decode(inputString, Base64.DEFAULT));

            ret = inputString1;

        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    public void onBackPressed() {
        // Back ends the app outright: it finishes, sends the user to the device home screen and
        // kills the process, so the next launch starts again at onCreate's file checks.
        finish();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        android.os.Process.killProcess(android.os.Process.myPid());
        finish();
        System.exit(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu, so the action bar shows no menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action; other ids fall through to the
            // default handling below.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private boolean NetworkAvailable() {
        // Returns true only when an active network exists and is connected; a null NetworkInfo
        // counts as offline.
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            return true;
        } else
            return false;
    }

}
