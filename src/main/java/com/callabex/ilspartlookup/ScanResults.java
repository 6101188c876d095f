/*
 * Finds nearby units over Wi-Fi, joins the one chosen and asks it to act. onCreate registers
 * WifiReceiver and starts a scan. The receiver lists the SSIDs that start with NCR and follow the
 * PREFIX-X-Y form. It joins a single match at once, or shows a list when there are several.
 * ProcessAccessCode adds the unit's network with the shared passkey and joins it. The Connection
 * task then waits for connectivity, calls CallWeb, drops the unit's network and shows the reply
 * before the activity finishes. netID and strSelectedNetworkID carry the chosen network from the
 * click to the background task.
 */
package com.callabex.ilspartlookup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ScanResults extends AppCompatActivity {
    /**
     * System Wi-Fi service, used both on the UI thread and inside the Connection task.
     */
    WifiManager mainWifi;
    WifiReceiver receiverWifi;
    /**
     * Latest scan results, replaced each time WifiReceiver fires.
     */
    List<ScanResult> wifiList;
    // Full SSIDs of the listed units, in row order
    List<String> unitSSIDs = new ArrayList<String>();
    StringBuilder sb = new StringBuilder();
    TextView mainText;
    ListView lstScanResults;
    /**
     * Full SSID of the unit being joined; CallRemote sends it as the WIFINAME header.
     */
    String strSelectedNetworkID = "";
    /**
     * Id that addNetwork returned for the unit's network; Connection and the error paths remove it
     * again.
     */
    int netID = 0;
    String UserID;
    private final Handler handler = new Handler();
    int callwebcount = 0;
    /**
     * Value of the NOKEREDIRECT extra, kept as "0" when the extra is absent.
     */
    String NOKERedirect = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is swallowed, so the screen stays as far as setup got.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_scan_results);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            //Text
            mainText = (TextView) findViewById(R.id.mainText);
            mainText.setTextIsSelectable(true);

            // Wifi
            mainWifi = (WifiManager) getApplicationContext().getSystemService(
                    Context.WIFI_SERVICE);
            // Scanning needs Wi-Fi on, so it is switched on before startScan.
            if (mainWifi.getWifiState() != WifiManager.WIFI_STATE_ENABLED)
                mainWifi.setWifiEnabled(true);
            receiverWifi = new WifiReceiver();
            // The receiver is registered before startScan so the results broadcast cannot arrive
            // while nothing is listening.
            registerReceiver(receiverWifi, new IntentFilter(
                    WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            // The list and its click handler must exist before results come in, because a single
            // match is selected by simulating a click on it.
            SetListView();
            mainWifi.startScan();
            mainText.setText("\nGetting nearby units...\n");
            // This runs after the scan has started, so a null user name throwing here ends setup
            // quietly without stopping the scan.
            UserID = GetUserName().toUpperCase();
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                NOKERedirect = bundle.getString("NOKEREDIRECT");
                if (NOKERedirect == null)
                    NOKERedirect = "0";
            }

        } catch (Exception ex) {
        }
    }

    protected void SetListView() {
        lstScanResults = (ListView) findViewById(R.id.lstScanResults);
        // Stays hidden until a scan finds more than one unit.
        lstScanResults.setVisibility(View.INVISIBLE);
        lstScanResults.setBackgroundColor(Color.LTGRAY);
        lstScanResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Rows show only "X-Y"; the unit's full SSID is kept for each row. For example,
                // "7-12" may stand for "NCR-7-12".
                String itemValue = unitSSIDs.get(position);
                ProcessAccessCode(itemValue);
            }

        });
    }

    /**
     * Returns the first line of UserName.txt from app storage: null if the file is empty, or "" if
     * it cannot be opened or read.
     */
    private String GetUserName() {
        String ret = "";
        try {
            InputStream inputStream = ScanResults.this.openFileInput("UserName.txt");

            BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputStream));


            String inputString = inputReader.readLine();
            inputReader.close();

            ret = inputString;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Expects an SSID with at least two dashes, which the receiver guarantees; for example
     * "NCR-7-12" gives strUnitID "7-12".
     */
    protected void ProcessAccessCode(String networkSSID) {
        String networkPass = getResources().getString(R.string.passkey);
        String[] strArr = (networkSSID.split("-"));
        String strUnitID = strArr[1] + "-" + strArr[2];
        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration wants an ASCII SSID and passphrase wrapped in double quotes.
        conf.SSID = "\"" + networkSSID + "\"";
        conf.preSharedKey = "\"" + networkPass + "\"";
        netID = mainWifi.addNetwork(conf);
        try {
            // With Wi-Fi off the network stays added, but nothing is joined and no task starts.
            if (mainWifi.isWifiEnabled()) {
                mainWifi.disconnect();
                // Passing true disables the other configured networks, so the device moves to the
                // unit's network.
                mainWifi.enableNetwork(netID, true);
                mainWifi.saveConfiguration();
                mainWifi.reconnect();
                strSelectedNetworkID = networkSSID;
                new Connection().execute();
                lstScanResults.setVisibility(View.INVISIBLE);
                mainText.setText("Connecting to " + strUnitID + " ...");
                ((ProgressBar) findViewById(R.id.progress)).setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            // Removes the added network again, so a failure leaves no saved configuration for the
            // unit.
            mainWifi.disconnect();
            mainWifi.removeNetwork(netID);
            mainWifi.saveConfiguration();
            Toast.makeText(this, "Error", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * True only when some network is active and CONNECTED; it need not be the unit's network.
     */
    public boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Checks the status code of the local_ip address. The result is false with no connected
     * network, with any code but 200, with a bad URL or with an I/O error.
     */
    public boolean isURLReachable(Context context) {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            try {
                URL url = new URL(getResources().getString(R.string.local_ip));
                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(10000);      // 10 s.
                urlc.connect();
                if (urlc.getResponseCode() == 200) {        // 200 = "OK" code (http connection is fine).
                    return true;
                } else {
                    return false;
                }
            } catch (MalformedURLException e1) {
                return false;
            } catch (IOException e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the first line of ec.txt, or null if the file is empty. If reading fails it returns
     * the exception text instead, so callers check that the file exists first.
     */
    private String readFromFile() {

        String ret = "";

        try {
            InputStream inputStream = ScanResults.this.openFileInput("ec.txt");

            BufferedReader inputReader = new BufferedReader(new InputStreamReader(inputStream));


            String inputString = inputReader.readLine();
            inputReader.close();

            ret = inputString;


        } catch (IOException e) {
            ret = e.toString();

        }

        return ret;
    }

    /**
     * Runs off the UI thread and posts its result back to the main looper for the toast and
     * finish.
     */
    private class Connection extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            try {
                // Waits with no time limit until some network reports connected.
                while (!isConnected()) {
                    Thread.sleep(1000);
                }
                // Makes at most 22 reachability checks, with a one-second sleep after each of the
                // first 21 failures. The 22nd failure, with count already at 21, breaks the loop.
                // CallWeb runs whether or not the address became reachable.
                int count = 0;
                while (!isURLReachable(getApplicationContext())) {
                    if (count <= 20) {
                        count++;
                    } else {
                        break;
                    }
                    Thread.sleep(1000);
                }
                final String result;

                result = CallWeb();
                // Removes the unit's network and reconnects, so the device returns to its usual
                // network before the UI shows the reply.
                mainWifi.disconnect();
                mainWifi.removeNetwork(netID);
                mainWifi.saveConfiguration();
                mainWifi.reconnect();
                //RunOnUIThread
                Handler h = new Handler(getApplicationContext().getMainLooper());
                // Toasts and views must be touched on the main thread, hence the Handler on the
                // main looper.
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // A reply ending in "OPENED" (any case) shows only the part between the
                        // first and second dash. For example, "ok-Door OPENED" shows "Door
                        // OPENED". An empty reply (null) takes the last branch.
                        if (result != null && result.toUpperCase().endsWith("OPENED")) {
                            String[] strResult = result.split("-");
                            if (strResult.length > 1) {
                                Toast.makeText(getApplicationContext(), strResult[1], Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(getApplicationContext(), result, Toast.LENGTH_LONG).show();
                            mainText.setText(result);
                        }
                        // The screen closes after every reply, whichever branch showed it.
                        finish();
                    }
                });

            } catch (InterruptedException e) {
                // On interruption or any other failure the network is removed the same way, but
                // nothing is shown and the activity stays open.
                mainWifi.disconnect();
                mainWifi.removeNetwork(netID);
                mainWifi.saveConfiguration();
                mainWifi.reconnect();
            } catch (Exception ex) {
                mainWifi.disconnect();
                mainWifi.removeNetwork(netID);
                mainWifi.saveConfiguration();
                mainWifi.reconnect();
            }
            return null;
        }
    }

    /**
     * Asks the unit at url_wifi to act, sending the saved access code in the ACCESSCODE header,
     * and returns the first reply line. Without ec.txt it returns the logout prompt. On an
     * exception it returns the exception's message, which can be null.
     */
    protected String CallWeb() {
        String strMessage = "";
        HttpURLConnection jc = null;
        try {
            String strUrlWifi = getResources().getString(R.string.url_wifi);
            File traceFile = new File(getFilesDir(), "ec.txt");
            if (traceFile.exists()) {
                String accesscode = readFromFile();
                URL urlwifi = new URL(strUrlWifi);
                jc = (HttpURLConnection) urlwifi.openConnection();
                jc.setAllowUserInteraction(false);
                jc.setDoOutput(true);
                jc.setRequestProperty("User-Agent", "Test");
                jc.setRequestProperty("Connection", "close");
                // 100000 ms is 100 s, for both the connect and the read timeout.
                jc.setConnectTimeout(100000);
                jc.setReadTimeout(100000);
                jc.addRequestProperty("ACCESSCODE", accesscode);
                jc.addRequestProperty("Auth", "AUTH_KEY_PLACEHOLDER");
                BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getInputStream()));
                strMessage = reader.readLine();
                reader.close();
            } else {
                strMessage = "Please logout and login again";
            }
        } catch (Exception ex) {
            strMessage = ex.getMessage();
            if (jc != null) {
                jc.disconnect();
            }
        }
        return strMessage;
    }

    /**
     * Works like CallWeb but against url_remote, and also sends the selected SSID and a client id.
     * Its timeouts are 10 s, and any failure returns a fixed error text.
     */
    protected String CallRemote() {
        String strMessage = "";
        try {
            String strUrlRemote = getResources().getString(R.string.url_remote);
            File traceFile = new File(getFilesDir(), "ec.txt");
            if (traceFile.exists()) {
                String accesscode = readFromFile();
                URL urlwifi = new URL(strUrlRemote);
                HttpURLConnection jc = (HttpURLConnection) urlwifi.openConnection();
                jc.setAllowUserInteraction(false);
                jc.setDoOutput(true);
                jc.setRequestProperty("User-Agent", "Test");
                jc.setRequestProperty("Connection", "close");
                jc.setConnectTimeout(10000);
                jc.setReadTimeout(10000);
                jc.addRequestProperty("ACCESSCODE", accesscode);
                jc.addRequestProperty("WIFINAME", strSelectedNetworkID);
                jc.addRequestProperty("CLIENTID", "NCR");
                jc.addRequestProperty("AUTH", "AUTH_KEY_PLACEHOLDER");
                BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getInputStream()));
                strMessage = reader.readLine();
                reader.close();
            } else {
                strMessage = "Please logout and login again";
            }
        } catch (Exception ex) {
            strMessage = "Error occured. Please try again...";
        }
        return strMessage;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The receiver is still registered when no unit was found
        try {
            // unregisterReceiver throws IllegalArgumentException when onReceive has already
            // unregistered the receiver; the empty catch absorbs that.
            unregisterReceiver(receiverWifi);
        } catch (Exception ex) {
        }
    }

    /**
     * Builds the unit list from each scan broadcast, then auto-joins one unit, shows several or
     * reports none.
     */
    class WifiReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {

            wifiList = mainWifi.getScanResults();
            mainText.setText("");
            int listCount = wifiList.size();
            // values is indexed by scan position, so networks that don't match leave null slots,
            // which are removed below.
            String[] values = new String[listCount];
            String strClientID = "NCR";
            int count = 0;
            unitSSIDs.clear();
            for (int i = 0; i < listCount; i++) {
                // Upper-casing the SSID makes the prefix match case-insensitive, so "ncr-7-12"
                // also counts.
                if (wifiList.get(i).SSID.toUpperCase().startsWith(strClientID)) {
                    String[] strarr = (wifiList.get(i).SSID.split("-"));
                    // Skip networks that do not follow the PREFIX-X-Y naming
                    if (strarr.length < 3)
                        continue;
                    values[i] = strarr[1] + "-" + strarr[2];
                    // SSIDs are added in the same scan order as the non-null values, so row n of
                    // the adapter matches unitSSIDs.get(n).
                    unitSSIDs.add(wifiList.get(i).SSID);
                    count++;
                }
            }

            List<String> list = new ArrayList<String>(Arrays.asList(values));
            // Drops the null slots. For example, a scan of [NCR-1-2, Home, NCR-3-4] gives values
            // [1-2, null, 3-4], then [1-2, 3-4].
            list.removeAll(Collections.singleton(null));
            values = list.toArray(new String[list.size()]);

            lstScanResults.setAdapter(new ArrayAdapter(getApplicationContext(),
                    android.R.layout.simple_dropdown_item_1line, values));

            // A single unit is joined without asking, by clicking row 0. Unregistering first stops
            // a later scan from starting a second join.
            if (count == 1) {
                unregisterReceiver(receiverWifi);
                lstScanResults.performItemClick(lstScanResults.getAdapter()
                        .getView(0, null, null), 0, lstScanResults.getAdapter().getItemId(0));
            }
            if (count > 1) {
                lstScanResults.setVisibility(View.VISIBLE);
                mainText.setText("Select an unit from the list.");
                unregisterReceiver(receiverWifi);
            }
            // The receiver stays registered here, so a later scan broadcast can still fill the
            // list; onDestroy unregisters it.
            if (count == 0) {
                mainText.setText("No units found.");
                mainText.setTextSize(20);
            }

        }
    }
}
