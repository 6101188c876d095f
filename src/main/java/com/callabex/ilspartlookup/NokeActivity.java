/*
 * Drives one Bluetooth padlock unlock from scan to logging: the screen binds the lock service,
 * starts a scan shortly after opening, and reacts to the service's local broadcasts. On connect it
 * asks the lock for its battery level, then authorizes the lock either online through a web
 * service or offline against lists kept in app-private files, and only then sends the unlock
 * command and sets successflag. The lock's replies, decoded by result byte, move the UI between
 * scanning, unlocked and locked states and record the opening on the server or in a local log.
 * Fields such as strConnectedNOKEMAC, batteryLevel, mDevice and successflag carry state between
 * these asynchronous steps.
 */
package com.callabex.ilspartlookup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.callabex.ilspartlookup.nokeClient.nokeClient;
import com.callabex.ilspartlookup.nokeSDK.Device;
import com.callabex.ilspartlookup.nokeSDK.nokeLockSDKService;
import com.callabex.ilspartlookup.nokeSDK.nokeServerSDK;
import com.callabex.ilspartlookup.nokeSDK.nokedefines;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;

public class NokeActivity extends AppCompatActivity {

    public static final String TAG = "nokeSDK";
    // Intent request codes
    private static final int REQUEST_ENABLE_BT = 2;
    /**
     * Handles every action listed by nokeUpdateIntentFilter; the checks are separate ifs rather
     * than else-ifs, but each intent has one action so only one block runs. Any exception, such as
     * a missing extra or an unknown MAC that gives a null Device, is caught and shown as a toast
     * instead of crashing the activity.
     */
    private final BroadcastReceiver NokeStatusChangeReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {
            try {


                // get intent action
                String action = intent.getAction();

                // check if noke connecting
                if (action.equals("nokeLockSDKService.NOKE_CONNECTING")) {
                    Log.d(TAG, "NOKE_CONNECT_MSG");
                    wv.setVisibility(View.INVISIBLE);
                    btnConnect.setText("Connecting");
                    tvNoNoke.setVisibility(View.INVISIBLE);
                    tvMessage.setText("NOKE SHACKLE PRESSED");
                    tvScanningMessage.setText("UNLOCKING ....");
                    tvHelp.setVisibility(View.INVISIBLE);
                    btnUnlock.setImageResource(R.drawable.buttonconnected);

                }

                // check if noke disconnected
                if (action.equals("nokeLockSDKService.NOKE_DISCONNECTED")) {
                    // Resetting here and on connect makes the logged packet count run per
                    // connection.
                    serverPacketCount = 0;
                    Log.d(TAG, "NOKE_DISCONNECT_MSG");
                    btnConnect.setText("Connect");
                }

                // check if noke connected
                if (action.equals("nokeLockSDKService.NOKE_CONNECTED")) {
                    serverPacketCount = 0;
                    //Get the MAC of the Noke connected
                    String mac = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                    // Get the noke instance from the nokeDevices HashTable
                    mDevice = mService.nokeDevices.get(mac);
                    btnConnect.setText("Disconnect");
                    Log.d(TAG, "NOKE CONNECTED!!!");
                    // Kept so the authorization, logging and server calls that follow know which
                    // lock is open.
                    strConnectedNOKEMAC = mac;
                    ProcessLock();
                }

                // check if invalid noke device
                if (action.equals("nokeLockSDKService.INVALID_NOKE_DEVICE")) {
                    showMessage("Not a valid Noke device. Disconnecting");
                }

                // check if bluetooth gatt error
                if (action.equals("nokeLockSDKService.BLUETOOTH_GATT_ERROR")) {
                    showMessage("Please press back button and try again after 2 minutes.");
                }
                //*********************//
                //*data from server RX*//
                //*********************//
                if (action.equals("nokeLockSDKService.RECEIVED_SERVER_DATA")) {
                    // increment packet count
                    serverPacketCount++;

                    // get the device that the data is from
                    String mac = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                    // The device's Status is handed to the server SDK along with the raw bytes so
                    // it can build its reply.
                    Device noke = mService.nokeDevices.get(mac);

                    // get the byte data associated with the intent
                    byte[] data = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                    Log.w(TAG, "DATA RECEIVED: " + nokedefines.bytesToHex(data) + " PACKET COUNT: " + serverPacketCount);

                    // call the sdk so that the server data can be processed and a reply can be generated
                    serverSdk.RxDataFromLock(mac, data, noke.Status);
                }

                //********************//
                //*data from app   RX*//
                //********************//
                if (action.equals("nokeLockSDKService.RECEIVED_APP_DATA")) {

                    // get the device that the data is from
                    String mac = intent.getStringExtra("nokeLockSDKService.MAC_ADDRESS");
                    Device noke = mService.nokeDevices.get(mac);

                    // get the byte data associated with the intent
                    byte[] data = intent.getByteArrayExtra("nokeLockSDKService.EXTRA_DATA");
                    Log.w(TAG, "APP DATA RECEIVED: " + nokedefines.bytesToHex(data));

                    //get the resulttype byte in the array
                    byte resulttype = data[1];

                    // parse the resulttype of the packet that has been received and perform the appropriate action for that response type.
                    GetBatteryLevel(resulttype, data, nokedefines.bytesToHex(data));
                    if (noke.TxToLockPackets.size() == 0) {
                    }
                    switch (resulttype) {
                        case (byte) 0x60: {
                            // succesfull
                            if (successflag) {
                                successflag = false;
                                // Online openings go to the server via SaveConnection; offline
                                // ones are appended to systemdata.log.
                                if (isURLReachable(getApplicationContext())) {
                                    new SaveConnection().execute();
                                } else {
                                    SaveOfflineUnlock();
                                }
                                tvMessage.setVisibility(View.INVISIBLE);
                                tvNoNoke.setVisibility(View.INVISIBLE);
                                tvHelp.setVisibility(View.INVISIBLE);
                                btnUnlock.setVisibility(View.VISIBLE);
                                btnUnlock.setImageResource(R.drawable.buttonunlocked);
                                tvScanningMessage.setText(R.string.messageUnlocked);
                                tvScanningMessage.setTextSize(18);
                                clsWarehouse.Beep(getApplicationContext());
                                //=================BLINKING ARROW===================================================//
                                btnDownArrow1 = (ImageButton) findViewById(R.id.btnDownArrow1);
                                // Fades from transparent to opaque in 200 ms and back again
                                // without end, so the arrow blinks on a 400 ms cycle until the
                                // lock case cancels it.
                                anim = new AlphaAnimation(0.0f, 1.0f);
                                anim.setDuration(200);
                                anim.setStartOffset(20);
                                anim.setRepeatMode(Animation.REVERSE);
                                anim.setRepeatCount(Animation.INFINITE);
                                btnDownArrow1.setVisibility(View.VISIBLE);
                                btnDownArrow1.startAnimation(anim);
                                //======================================================================================//
                            }
                        }
                        break;
                        case (byte) 0x61: {
                            // Reset and Re Attempt
                            showMessage("Please press back button, close and re-open the app");
                        }
                        break;
                        case (byte) 0x62: {
                            // invalid command
                            showMessage("Invalid Command");
                        }
                        break;
                        case (byte) 0x63: {
                            // invalid permission
                            showMessage("Invalid Permission");
                        }
                        break;

                        case (byte) 0x64: {
                            // lock
                            tvMessage.setVisibility(View.VISIBLE);
                            // anim is null if the lock reports locked without an unlock having
                            // been seen in this session.
                            if (anim != null) {
                                anim.cancel();
                            }
                            btnDownArrow1 = (ImageButton) findViewById(R.id.btnDownArrow1);
                            btnDownArrow1.clearAnimation();
                            tvScanningMessage.setText("");
                            tvScanningMessage.setVisibility(View.INVISIBLE);
                            btnDownArrow1.setVisibility(View.GONE);
                            btnUnlock.setVisibility(View.VISIBLE);
                            btnUnlock.setImageResource(R.drawable.buttonlocked);
                            tvMessage.setText(R.string.messageLocked);
                            // After a lock event the screen closes, or shows the stop-scan notice
                            // first if a scan is still running.
                            CloseAll();
                        }
                        break;
                        case (byte) 0x65: {
                            // invalid data
                            showMessage("Invalid Data");
                        }
                        break;

                        case (byte) 0xFF: {
                            // invalid
                            showMessage("Invalid");
                        }
                        break;
                    }
                }
            }catch(Exception ex){
                showMessage("Error occured. Please close and re-open the app.");
            }
        }
    };
    String UserID;
    WebView wv;
    /**
     * Sent as a path segment to both web service calls and written into each local log record.
     */
    String strClientID = "NCR";
    private Button btnConnect;
    private ImageButton btnUnlock;
    private TextView tvMessage;
    private ProgressDialog progress;
    private nokeLockSDKService mService = null;
    private Device mDevice = null;
    /**
     * Nothing in this class changes it, so a SUCCESS from the server always goes on to send the
     * unlock.
     */
    private Boolean autoUnlock = true;
    private BluetoothAdapter mBtAdapter = null;
    public nokeServerSDK serverSdk = null;
    public nokeClient client = null;
    private AlertDialog mDialog;
    private AlertDialog mDialog1;
    private VideoView videocontainer;
    String NOKEMAC = "";
    String strConnectedNOKEMAC = "";
    String strBattery = "-";
    /**
     * Sent as the final path segment of both server URLs.
     */
    String strLog = "-";
    /**
     * Counts server-data packets since the last connect or disconnect; only used in log output.
     */
    int serverPacketCount = 0;
    /**
     * Set when an unlock command is sent and consumed by the first 0x60 reply, tying that reply to
     * this unlock.
     */
    boolean successflag = false;
    /**
     * Filled by GetBatteryLevel from the lock's battery reply; stays 0 or keeps the previous value
     * if no reply has been decoded.
     */
    int batteryLevel = 0;
    VideoView video = null;
    TextView tvScanningMessage = null;
    TextView tvHelp = null;
    Animation anim = null;
    ImageButton btnDownArrow1;
    TextView tvNoNoke = null;


    // create the service connection
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        // called when the service is bound: initialize bluetooth and
        // register the known noke device
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // mService stays null until this callback runs, since binding completes asynchronously
            // after bindService.
            mService = ((nokeLockSDKService.LocalBinder) rawBinder).getService();
            Log.d(TAG, "onServiceConnected mService= " + mService);
            // Without Bluetooth initialization the screen cannot work, so it closes itself.
            if (!mService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                finish();
            }

            // add a known device's mac to a hash table of device models
            mService.addNokeDevice(new Device("NOKE", "C8:4B:87:65:B4:AA"));
        }

        // lifecycle: if service is running and we have an instance to it
        // (onResume) but the service gets unexpectedly disconnected, this
        // method will be called
        public void onServiceDisconnected(ComponentName classname) {

            // if we get to this callback, then this app instance has had an
            // unexpected disconnect from the service. could happen if system
            // needs resources back or there is an error. disconnect from the
            // currently connected device
            mService.disconnect(mDevice);

            // set the service to null
            mService = null;

        }
    };

    @Override
    // lifecycle init method
    protected void onCreate(Bundle savedInstanceState)
    {try{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_noke);

        // Fixed portrait orientation avoids a rotation, which would recreate the activity and
        // rebind the service mid-unlock.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setTitle("WA VESPER - SHED ACCESS");

        // Get your Bluetooth adapter, and tell the user if BT is not supported by the device
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBtAdapter == null)
        {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        }
        else
        {
            wv = (WebView) findViewById(R.id.wview);
            // The base URL points at the app's assets, so the relative src resolves to the bundled
            // GIF.
            wv.loadDataWithBaseURL("file:///android_asset/", "<img align='middle' src='noke.gif' width='100%' />", "text/html", "utf-8", null);
            // intialize the noke service
            service_init();
            // initialize the client object to be used to access the webservers
            Context c = getApplicationContext();
            serverSdk = new nokeServerSDK(c);
            client = new nokeClient();
            tvHelp = (TextView) findViewById(R.id.tvHelp);
            tvHelp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    Intent myIntent = new Intent(NokeActivity.this, StreamActivity.class);
                    // CLEAR_TOP reuses an existing StreamActivity in the back stack instead of
                    // stacking a second one.
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(myIntent);
                }
            });
            tvScanningMessage = (TextView) findViewById(R.id.tvScanningMessage);
            tvNoNoke = (TextView) findViewById(R.id.tvNoNOKE);
            tvNoNoke.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Clicking connect first flips the scan state held in the button text, then
                    // the screen hands over to ScanResults and closes.
                    btnConnect.performClick();
                    Intent myIntent = new Intent(NokeActivity.this, ScanResults.class);
                    startActivity(myIntent);
                    NokeActivity.this.finish();
                }
            });
            btnConnect = (Button) findViewById(R.id.btn_connect);
            btnUnlock = (ImageButton) findViewById(R.id.btnUnlock);
            tvMessage = (TextView) findViewById(R.id.tvMessage);

            // init the button
            btnConnect.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // check if bluetooth is enabled. if not, request user to enable it
                    if (!mBtAdapter.isEnabled()) {
                        Log.i(TAG, "onClick - BT not enabled yet");
                        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
                    } else {
                        // CheckValidUser may show a blocking dialog and return false when offline
                        // without today's authorization, in which case nothing is started.
                        if (CheckValidUser()) {
                            // button says "connect", then user selected connect
                            if (btnConnect.getText().equals("Connect")) {
                                mService.startBLE();
                                btnConnect.setText("Stop Scan");
                            }
                            // button says "stop scan", then user wants ble scanning stopped
                            else if (btnConnect.getText().equals("Stop Scan")) {

                                mService.stopLeScanning();
                                btnConnect.setText("Connect");
                            }
                            // if button said "disconnect", disconnect from the noke
                            else {
                                if (mDevice != null) {

                                    mService.disconnect(mDevice);

                                }
                            }
                        }
                    }
                }

            });
            // The scan starts by itself only if the layout's initial label is Connect; after 1500
            // ms the click runs through the same checks as a user tap.
            if (btnConnect.getText().equals("Connect")) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        btnConnect.performClick();
                        btnUnlock.setImageResource(R.drawable.buttonscanning);
                        tvMessage.setText(R.string.messageScanning);
                    }
                }, 1500);
            }
        }
    }catch(Exception ex){
        showMessage("Error occured. Please close and re-open the app.");
    }}

    /**
     * Appends one record of the form accesscode|clientID|MAC|UTC time|battery|-~ to
     * systemdata.log. Because readFromFile returns only the first line, records are chained on one
     * line with the ~ separator and the whole line is rewritten in MODE_PRIVATE, which replaces
     * the file. Failures are silently ignored.
     */
    private void SaveOfflineUnlock() {
        try {
            // 12-hour clock with an AM/PM marker, fixed to UTC so records from different devices
            // share a timezone.
            SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            System.out.println(f.format(new Date()));
            String strLockOpenDate = f.format(new Date());
            String accesscode = readFromFile("ec.txt");
            String strNokeMAC = strConnectedNOKEMAC;
            String strData1 = readFromFile("systemdata.log");
            // If ec.txt or the log is missing, readFromFile gives an empty string, so the record
            // starts with an empty access code.
            strData1 = strData1 + accesscode.trim() + "|" + strClientID.trim() + "|" + strNokeMAC.trim() + "|" + strLockOpenDate + "|" + String.valueOf(batteryLevel) + "|-~";
            FileOutputStream fos = openFileOutput("systemdata.log", Context.MODE_PRIVATE);
            fos.write(strData1.getBytes());
            fos.close();
        } catch (Exception e) {

        }


    }

    /**
     * Online, the user is always valid here, since the server check happens later in Connection.
     * Offline, the user is valid only if system.log holds today's date in MM/dd/yyyy, which
     * Connection writes after a successful online validation in the same format and default
     * timezone; a date stored on any earlier day fails. Any exception also counts as invalid.
     */
    private boolean CheckValidUser() {
        boolean isvalid = true;
        try {
            if (!isURLReachable(getApplicationContext())) {
                DateFormat df = new SimpleDateFormat("MM/dd/yyyy");
                String date = df.format(new Date());
                if (!readFromFile("system.log").trim().equals(date.trim())) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("You are not authorized. Please close the app, connect to the internet and open it back.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Dismissing the dialog closes the screen;
                            // setCanceledOnTouchOutside(false) stops a tap outside from skipping
                            // that.
                            finish();
                        }
                    });

                    mDialog = builder.create();
                    mDialog.show();
                    mDialog.setCanceledOnTouchOutside(false);
                    clsWarehouse.Beep(getApplicationContext());
                    isvalid = false;
                }
            }
        } catch (Exception e) {
            isvalid = false;
        }
        return isvalid;
    }


    /**
     * Sends the battery request with command id 0, then waits 500 ms before authorizing.
     * batteryLevel sent to the server or written to the logs holds the lock's value only if its
     * battery reply has been decoded by then; otherwise it is 0 or the last value. The network
     * check in the delayed task blocks the main thread until the reachability request finishes.
     */
    private void ProcessLock() {
        try {

            // declare the command Id
            int commandid = 0x00;

            // create and send the get battery command
            mDevice.sendCommand(serverSdk.createGetBattery(mDevice.mac, mDevice.strStatus(), commandid));

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    if (isURLReachable(getApplicationContext())) {

                        new Connection().execute();
                    } else {
                        OfflineAuthentication();
                    }
                }
            }, 500);
        } catch (Exception ex) {

            Toast.makeText(this, "Error occured. Please try again.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Offline path: a lock whose MAC is in NOKE.log is unlocked with command id 1 and successflag
     * set; any other lock is logged to systemUnauthdata.log, disconnected and reported in a dialog
     * that closes the screen. Exceptions are swallowed, so a failure here leaves the lock
     * connected without unlocking.
     */
    private void OfflineAuthentication() {
        try {
            if (!IsValidNOKE(strConnectedNOKEMAC.trim())) {
                SaveUnAuthLockOpening();
                // Only a connected lock shows Disconnect, and clicking it takes the disconnect
                // branch of the connect button.
                if (btnConnect.getText().equals("Disconnect")) {
                    btnConnect.performClick();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Authentication failed / Invalid NOKE. Please call helpline.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

                mDialog1 = builder.create();
                mDialog1.show();
                mDialog1.setCanceledOnTouchOutside(false);
                clsWarehouse.Beep(getApplicationContext());
            } else {
                int commandid = 0x01;
                mDevice.sendCommand(serverSdk.createUnlock(mDevice.mac, mDevice.strStatus(), commandid));
                successflag = true;
            }
        } catch (Exception e) {

        }


    }

    /**
     * NOKE.log holds uppercase MACs each followed by a comma, written by Connection after each
     * online SUCCESS, so a lock authorized once online stays valid offline. The argument is
     * uppercased before the substring test; a missing file yields an empty string, so the test
     * fails for any non-empty MAC.
     */
    private boolean IsValidNOKE(String strNOKEMAC) {
        boolean isvalid = false;
        try {
            String strNOKEMACList = readFromFile("NOKE.log");
            if (strNOKEMACList.contains(strNOKEMAC.toUpperCase())) {
                isvalid = true;
            }
        } catch (Exception ex) {
            isvalid = false;
        }
        return isvalid;
    }

    public void GetBatteryLevel(byte resulttype, byte[] data, String strData) {
        try {
            // Both checks must pass: result byte 0x66 at index 1 and a hex string starting with
            // 5166, which also ties byte 0 to 0x51.
            if (resulttype == (byte) 0x66 && strData.startsWith("5166")) {
                byte bfirstbyte = data[2];
                byte bsecondbyte = data[3];
                // Bytes 2 and 3 are swapped, so the pair is read low byte first. If bytesToHex
                // writes two hex digits per byte, data[2]=0x10 and data[3]=0x0E give "0E10", which
                // parses to 3600.
                byte[] bBattery = {bsecondbyte, bfirstbyte};
                batteryLevel = Integer.parseInt(nokedefines.bytesToHex(bBattery), 16);
            }
        } catch (Exception ex) {

        }

    }

    /**
     * Performs the online authorization call on the calling thread, so it must run off the main
     * thread, as Connection does. Path segments are base URL, method name, access code, client ID,
     * MAC, battery level and strLog. Only the first response line is parsed as JSON, and the
     * ValidateAccessIDAndNOKEMACResult field is returned.
     */
    private String ValidateAccessIDAndNOKEMAC() {
        String strResult = "";
        try {
            String UrlwebServices = getResources().getString(R.string.url_andriod_service);
            String accesscode = readFromFile("ec.txt");
            // Colons are swapped for dashes inside the path, e.g. AA:BB becomes AA-BB.
            String strNokeMAC = strConnectedNOKEMAC.replace(':', '-');
            URL json = new URL(UrlwebServices + "/ValidateAccessIDAndNOKEMAC/" + accesscode + "/" + strClientID + "/" + strNokeMAC + "/" + String.valueOf(batteryLevel) + "/" + strLog);

            // Send the request and get the response
            URLConnection jc = json.openConnection();
            // Sends a fixed Authorization header value on each request.
            jc.addRequestProperty("Authorization", "YOUR_VALIDATE_AUTHORIZATION_TOKEN");

            BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getInputStream()));

            String strJsonData = reader.readLine();
            reader.close();

            // Parse the JSON object

            JSONObject json_data = new JSONObject(strJsonData);
            strResult = json_data.getString("ValidateAccessIDAndNOKEMACResult");
        } catch (Exception ex) {
            // Error text neither equals SUCCESS nor, unless the exception message contains
            // "invalid", matches the INVALID branch, so Connection then takes neither branch and
            // the lock stays connected without unlocking.
            strResult = "Error occured." + ex.getMessage();
        }
        return strResult;
    }

    /**
     * Same record format and rewrite-in-full approach as SaveOfflineUnlock, written to
     * systemUnauthdata.log for locks refused online or offline.
     */
    private void SaveUnAuthLockOpening() {
        try {
            SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss aa");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            System.out.println(f.format(new Date()));
            String strLockOpenDate = f.format(new Date());
            String accesscode = readFromFile("ec.txt");
            String strNokeMAC = strConnectedNOKEMAC;
            String strData1 = readFromFile("systemUnauthdata.log");
            strData1 = strData1 + accesscode.trim() + "|" + strClientID.trim() + "|" + strNokeMAC.trim() + "|" + strLockOpenDate + "|" + String.valueOf(batteryLevel) + "|-~";
            FileOutputStream fos = openFileOutput("systemUnauthdata.log", Context.MODE_PRIVATE);
            fos.write(strData1.getBytes());
            fos.close();
        } catch (Exception e) {

        }

    }

    /**
     * Reports a completed unlock to the server, with the same path layout and error handling as
     * ValidateAccessIDAndNOKEMAC, and returns the SaveLockOpeningDataResult field; it blocks, so
     * SaveConnection runs it in the background.
     */
    private String SaveLockOpeningInfo() {
        String strResult = "";
        try {
            String UrlwebServices = getResources().getString(R.string.url_andriod_service);
            String accesscode = readFromFile("ec.txt");
            String strNokeMAC = strConnectedNOKEMAC.replace(':', '-');

            URL json = new URL(UrlwebServices + "/SaveLockOpeningData/" + accesscode + "/" + strClientID + "/" + strNokeMAC + "/" + String.valueOf(batteryLevel) + "/" + strLog);

            // Send the request and get the response
            URLConnection jc = json.openConnection();
            jc.addRequestProperty("Authorization", "YOUR_SAVE_AUTHORIZATION_TOKEN");

            BufferedReader reader = new BufferedReader(new InputStreamReader(jc.getInputStream()));

            String strJsonData = reader.readLine();
            reader.close();

            // Parse the JSON object

            JSONObject json_data = new JSONObject(strJsonData);
            strResult = json_data.getString("SaveLockOpeningDataResult");
        } catch (Exception ex) {
            strResult = "Error occured." + ex.getMessage();
        }
        return strResult;
    }

    // Methods to read data from system data file

    private String readFromFile(String strFileName) {

        // Returns an empty string when the file does not exist, only the first line when it does,
        // and null for an existing empty file, since readLine then gives null. Callers rely on
        // one-line contents.
        String ret = null;

        try {
            ret = "";
            File traceFile1 = new File(getFilesDir(), strFileName);
            if (traceFile1.exists()) {
                BufferedReader inputReader = new BufferedReader(new InputStreamReader(openFileInput(strFileName)));
                String inputString = inputReader.readLine();
                inputReader.close();
                ret = inputString;
            }

        } catch (IOException e) {
        }

        return ret;
    }

    // Method to initialise the app service

    private void service_init()
    {
        Log.d(TAG, "INITIALIZING SERVICE");
        Intent bindIntent = new Intent(this, nokeLockSDKService.class);
        // BIND_AUTO_CREATE starts the service if needed; the connection callback arrives later on
        // the main thread.
        bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // register a listener for intent broadcasts from the noke service
        LocalBroadcastManager.getInstance(this).registerReceiver(NokeStatusChangeReceiver, nokeUpdateIntentFilter());
    }

    // Method to create an intent listener

    private static IntentFilter nokeUpdateIntentFilter() {
        // Lists the seven action strings that the receiver compares against; an action added to
        // one place but not the other is never delivered or never handled.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("nokeLockSDKService.NOKE_CONNECTED");
        intentFilter.addAction("nokeLockSDKService.NOKE_DISCONNECTED");
        intentFilter.addAction("nokeLockSDKService.NOKE_CONNECTING");
        intentFilter.addAction("nokeLockSDKService.INVALID_NOKE_DEVICE");
        intentFilter.addAction("nokeLockSDKService.BLUETOOTH_GATT_ERROR");
        intentFilter.addAction("nokeLockSDKService.RECEIVED_SERVER_DATA");
        intentFilter.addAction("nokeLockSDKService.RECEIVED_APP_DATA");
        return intentFilter;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy()");

        try {
            // Both calls sit in one try, so if unregistering fails the service is not unbound, and
            // the error is only logged.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(NokeStatusChangeReceiver);
            unbindService(mServiceConnection);
        } catch (Exception ignore) {
            Log.e(TAG, ignore.toString());
        }
        if (mService != null) {
            // Stops the service as well as unbinding it, ending its Bluetooth work with this
            // screen.
            mService.stopSelf();
        }
        mService = null;

    }

    // Stop scanning and close the screen

    private void CloseAll() {
        // Reached while scanning: the click stops the scan, then a notice dialog closes the screen
        // on OK. In any other state the screen closes at once.
        if (btnConnect.getText().equals("Stop Scan")) {
            btnConnect.performClick();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("The app will now stop scanning for Noke locks. If you are having difficulty gaining access, please call the help line.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            });

            mDialog1 = builder.create();
            mDialog1.show();
            mDialog1.setCanceledOnTouchOutside(false);
            clsWarehouse.Beep(getApplicationContext());
        } else {
            finish();
        }
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
    }

    // if bluetooth is off, ask the user to enable it
    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Prompts again on every resume while Bluetooth is off, including after returning from the
        // prompt itself without enabling it.
        if (!mBtAdapter.isEnabled()) {
            Log.i(TAG, "onResume - BT not enabled yet");
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Back leads to the same stop-scan notice or close as a lock event, instead of the default
        // finish.
        CloseAll();
    }

    /**
     * Counts the service as reachable only when a network is connected and a request to its base
     * URL returns HTTP 200; any other code, a timeout or an exception gives false. check.get()
     * blocks the caller until the worker thread finishes. The connect timeout is 10 seconds, and
     * no read timeout is set, so a server that accepts but never answers holds the caller until
     * the connection drops.
     */
    public boolean isURLReachable(Context context) {
        boolean isValidURL = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnected()) {
                URL url = null;
                try {
                    url = new URL(getResources().getString(R.string.url_andriod_service));
                    final URL checkUrl = url;
                    // the platform refuses network calls on the main thread, where callers run this
                    FutureTask<Integer> check = new FutureTask<Integer>(new Callable<Integer>() {
                        public Integer call() throws IOException {
                            HttpURLConnection urlc = (HttpURLConnection) checkUrl.openConnection();
                            urlc.setConnectTimeout(10 * 1000);
                            urlc.connect();
                            int code = urlc.getResponseCode();
                            urlc.disconnect();
                            return code;
                        }
                    });
                    new Thread(check).start();
                    // Exceptions from get, wrapping the worker's IOException, reach the outer
                    // catch, which returns false.
                    if (check.get() == 200) {
                        isValidURL = true;
                    } else {
                        isValidURL = false;
                    }
                } catch (MalformedURLException e1) {

                } catch (IOException e) {

                }
            }

        } catch (Exception ex) {
            isValidURL = false;
        }
        return isValidURL;
    }

    // Async Task class to call validatenoke method
    private class Connection extends AsyncTask {

        @Override
        protected Object doInBackground(Object... arg0) {
            try {
                final String result = ValidateAccessIDAndNOKEMAC();
                // An AsyncTask background thread has no looper of its own, so the handler targets
                // the main looper to run the Runnable on the UI thread.
                Handler handler = new Handler(getApplicationContext().getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        if (result.equals("SUCCESS")) {
                            // keep today's date and this lock for the offline path
                            try {
                                FileOutputStream fos = openFileOutput("system.log", Context.MODE_PRIVATE);
                                // Same MM/dd/yyyy format and default timezone that CheckValidUser
                                // compares against, granting offline use for the rest of today.
                                fos.write(new SimpleDateFormat("MM/dd/yyyy").format(new Date()).getBytes());
                                fos.close();
                                // The membership check keeps the same MAC from being appended
                                // twice to NOKE.log.
                                if (!IsValidNOKE(strConnectedNOKEMAC)) {
                                    fos = openFileOutput("NOKE.log", Context.MODE_APPEND);
                                    fos.write((strConnectedNOKEMAC.toUpperCase() + ",").getBytes());
                                    fos.close();
                                }
                            } catch (Exception e) {
                            }
                            if (autoUnlock) {

                                // declare the command Id
                                int commandid = 0x01;

                                // create and send the unlock command
                                mDevice.sendCommand(serverSdk.createUnlock(mDevice.mac, mDevice.strStatus(), commandid));

                                // Marks the unlock as requested, so the lock's 0x60 reply is
                                // logged and shown as an unlock.
                                successflag = true;
                            }
                        }
                        // invalid access id or noke: record the attempt and notify the user
                        else if (result.toUpperCase().contains("INVALID")) {
                            SaveUnAuthLockOpening();
                            if (btnConnect.getText().equals("Disconnect")) {
                                btnConnect.performClick();
                            }

                            AlertDialog.Builder builder = new AlertDialog.Builder(NokeActivity.this);
                            // The server's own result text is shown as the dialog message.
                            builder.setMessage(result).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            });

                            mDialog1 = builder.create();
                            mDialog1.show();
                            mDialog1.setCanceledOnTouchOutside(false);
                            clsWarehouse.Beep(getApplicationContext());
                        }
                    }

                });

            } catch (Exception ex) {
            }

            return null;
        }

    }

    // Async Task class to call SaveLockOpeningInfo method

    private class SaveConnection extends AsyncTask {

        @Override
        protected Object doInBackground(Object... arg0) {
            try {
                final String result = SaveLockOpeningInfo();
                Handler handler = new Handler(getApplicationContext().getMainLooper());
                handler.post(new Runnable() {

                    @Override
                    public void run() {

                        if (!result.equals("SUCCESS")) {
                            // invalid access id or noke: record the attempt and notify the user
                            if (result.toUpperCase().contains("INVALID")) {
                                SaveUnAuthLockOpening();
                                if (btnConnect.getText().equals("Disconnect")) {
                                    btnConnect.performClick();
                                }

                                AlertDialog.Builder builder = new AlertDialog.Builder(NokeActivity.this);
                                builder.setMessage(result).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        finish();
                                    }
                                });
                                mDialog1 = builder.create();
                                mDialog1.show();
                                mDialog1.setCanceledOnTouchOutside(false);
                                clsWarehouse.Beep(getApplicationContext());
                            }

                        }
                    }

                });

            } catch (Exception ex) {
            }

            return null;
        }

    }


}
