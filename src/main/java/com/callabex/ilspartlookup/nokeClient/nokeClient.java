/*
 * Sends JSON requests by POST to a lock-management server and feeds the replies back into the app.
 * Each public request method builds its body on a new background thread, calls POST, and passes
 * the raw reply text to its matching callback on that same thread; most callbacks only log it. Two
 * pieces of state are shared: a static bearer token that loginCallback sets and every later POST
 * attaches, and a per-instance queue of data strings that sendData uploads and sendDataCallback
 * trims. The sync and unlock callbacks turn hex command strings from the reply into Packets queued
 * on the Device and then call its service once. POST returns an empty string on any failure, so
 * callbacks that parse JSON log a JSONException and change nothing.
 */
package com.callabex.ilspartlookup.nokeClient;

import android.util.Log;

import com.callabex.ilspartlookup.nokeSDK.Device;
import com.callabex.ilspartlookup.nokeSDK.Packet;
import com.callabex.ilspartlookup.nokeSDK.nokedefines;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class nokeClient {
    private static final String TAG = nokeClient.class.getSimpleName();

    /**
     * Static, so it is shared by every nokeClient instance. It is filled only by loginCallback,
     * and until then requests carry no token after the Bearer prefix.
     */
    private static String mToken = "";

    /**
     * Entries queue up here until sendData uploads them. The uploaded ones are removed only when the
     * server reports success.
     */
    public void addDataToArray(String dataStr) {
        // put appends at the end, so entries keep their call order and sendDataCallback's removals
        // from index 0 take the oldest ones first.
        data.put(dataStr);
    }

    /**
     * sendDataCallback removes the first sentCount entries, the ones the last upload carried.
     */
    private JSONArray data = new JSONArray();
    /**
     * Set on each sendData worker thread from the copy it uploads. A later sendData overwrites it,
     * so a reply is matched against whichever count was stored last.
     */
    private int sentCount = 0;

    /**
     * Returns the reply body with its lines joined, or an empty string when an IOException or TLS
     * setup exception is thrown anywhere in the request. HttpURLConnection.getInputStream throws
     * IOException for HTTP error statuses such as 401 or 500, so those replies also come back as
     * an empty string.
     */
    public static String POST(String urlStr, JSONObject jsonObject) {
        String result = "";
        // This is a process-wide system property, so setting it here turns off connection reuse
        // for every HttpURLConnection in the app, not just this request. The Connection: close
        // header below asks the same of the server.
        System.setProperty("http.keepAlive", "false");
        HttpURLConnection conn = null;
        try {
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();

            SSLContext sc;
            sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());

            // Both values are in milliseconds: 5 s to read the reply and 1.5 s to connect. A
            // timeout raises SocketTimeoutException, which is an IOException, so the catch below
            // handles it and the result stays empty.
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(1500);

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json");

            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty("charset", "utf-8");
            // mToken is read when the request is built. A login that completes afterward does not
            // change a request already on its way.
            conn.setRequestProperty("Authorization", "Bearer "+mToken);

            Log.w(TAG, "URL: " + url);

            // The body goes out as UTF-8, the charset named above.
            DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
            wr.write(jsonObject.toString().getBytes("UTF-8"));
            wr.flush();
            // Closing the stream ends the request body before the reply is read.
            wr.close();

            conn.connect();

            InputStream inputStream = null;
            // For a 4xx or 5xx status this throws instead of returning the error body, and control
            // jumps to the catch.
            inputStream = conn.getInputStream();

            // "Did not work!" is not JSON, so the parsing callbacks throw JSONException on it just
            // as they do on an empty result.
            if (inputStream != null)
                result = convertInputStreamToString(inputStream);

            else
                result = "Did not work!";

        } catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
            // Example: a 1.5 s connect timeout lands here, the method returns "", and
            // syncLockCallback's new JSONObject("") then throws JSONException, so no packets are
            // queued.
            e.printStackTrace();
            if (conn != null)
                conn.disconnect();
        }

        return result;

    }

    /**
     * Sends an empty JSON object as the body. getActivity, getGroups and getUsers use this
     * overload.
     */
    public static String POST(String urlStr) {
        JSONObject obj = new JSONObject();

        return POST(urlStr,obj);
    }

    /**
     * Reads line by line and concatenates with no separator, so a reply spread over three lines
     * such as "{", "\"token\":\"t\"" and "}" becomes "{\"token\":\"t\"}". JSON parsing is
     * unaffected because newlines between tokens are only whitespace. The reader uses the platform
     * default charset.
     */
    private static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while ((line = bufferedReader.readLine()) != null)
            result += line;

        // Only the raw stream is closed. Closing it is what releases the body once every line has
        // been read.
        inputStream.close();
        return result;

    }
    /**
     * Returns as soon as the thread starts. The body carries the device MAC together with the
     * position, count and code arguments, while lockId is a fixed number in the body and is not
     * taken from noke.
     */
    public void setQuickClick(final Device noke, final int pos, final int qccount, final String code) {
        Log.d(TAG, "Set Quick Click");

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.accumulate("lockId", 34);
                    jsonObject.accumulate("macAddress", noke.mac);
                    jsonObject.accumulate("qcPos", pos);
                    jsonObject.accumulate("qcCnt", qccount);
                    jsonObject.accumulate("codeString", code);

                    String url = nokeClientDefines.MAIN_URL + "noke/locks/setqc";

                    String result = POST(url, jsonObject);

                    // Runs on the worker thread, not the caller's thread.
                    setQuickClickCallback(result,noke,pos,qccount,code);


                } catch (Exception e) {
                    // The catch covers any Exception, so a JSONException from accumulate or a null
                    // noke ends the thread after printing the stack trace, and the callback is
                    // never called.
                    e.printStackTrace();
                }
            }
        });

        thread.start();
    }

    /**
     * Only logs the reply. Neither the device nor the client state is changed.
     */
    public void setQuickClickCallback(String result,final Device noke,final int pos,final int qccount,final String code) {
        Log.w(TAG, "SET QUICK CLICK RESULT: " + result);
    }

    /**
     * Sends the device's Status bytes, converted by nokedefines.bytesToHex, as the session string,
     * with the same fixed lockId as setQuickClick.
     */
    public void syncLock(final Device noke) {
        Log.d(TAG, "Sync");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.accumulate("lockId", 34);
                    jsonObject.accumulate("session",nokedefines.bytesToHex(noke.Status));

                    String url = nokeClientDefines.MAIN_URL + "noke/locks/sync";

                    String result = POST(url, jsonObject);

                    syncLockCallback(result,noke);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();

    }

    /**
     * Reads the "Commands" array from the reply. Each string is converted by
     * nokedefines.hexToBytes into a new Packet, and the Packets are appended to
     * noke.TxToLockPackets in reply order. For example, a reply whose Commands array holds two
     * strings appends two Packets and then calls writeRXCharacteristic once. If the reply is empty
     * or lacks the key, JSONException is thrown before anything is queued, and the service is not
     * called.
     */
    public void syncLockCallback(String result,final Device noke) {
        Log.w(TAG, "Sync callback result: " + result);

        ArrayList<String> commands = new ArrayList<String>();

        JSONObject jObject  = null;
        try {
            jObject = new JSONObject(result);
            JSONArray jArray = jObject.getJSONArray("Commands");
            // Every string is gathered before any Packet is built, so a JSONException while
            // reading the array leaves TxToLockPackets untouched.
            for (int x = 0; x<jArray.length();x++){
                String command=jArray.getString(x);
                commands.add(command);
            }

            for(int x = 0;x<commands.size();x++) {
                Packet p = new Packet();
                p.Data = nokedefines.hexToBytes(commands.get(x));
                noke.TxToLockPackets.add(p);
            }
            // Called once, after all commands are queued. It is still called when the array is
            // empty.
            noke.mService.writeRXCharacteristic(noke);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The caller supplies the session string directly. The path is MAIN_URL plus "unlock", without
     * the company and section parts that most other requests use.
     */
    public void unlock(final String status,final Device noke) {
        Log.d(TAG, "Unlock");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.accumulate("session",status);

                    String url = nokeClientDefines.MAIN_URL + "unlock";
                    Log.d("CLIENT", "UNLOCK URL IS: " + url);

                    String result = POST(url, jsonObject);

                    unlockCallback(result,noke);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();

    }

    /**
     * Works like syncLockCallback but reads the "cmds" key, and it also returns the command
     * strings. Returns an empty list when the reply cannot be parsed or lacks "cmds", and in that
     * case nothing is queued and the service is not called.
     */
    public ArrayList<String> unlockCallback(String result, final Device noke) {
        Log.w(TAG, "Unlock callback result: " + result);

        ArrayList<String> commands = new ArrayList<String>();

        JSONObject jObject  = null;
        try {
            jObject = new JSONObject(result);
            JSONArray jArray = jObject.getJSONArray("cmds");
            for (int x = 0; x<jArray.length();x++){
                String command=jArray.getString(x);
                commands.add(command);
            }

            for(int x = 0;x<commands.size();x++) {
                Packet p = new Packet();
                p.Data = nokedefines.hexToBytes(commands.get(x));
                noke.TxToLockPackets.add(p);
            }
            noke.mService.writeRXCharacteristic(noke);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The worker thread in unlock discards this list. Direct callers get the strings in reply
        // order.
        return commands;
    }

    /**
     * Uploads everything collected by addDataToArray along with the session string. The array is
     * copied on the worker thread when the body is built, not at the moment this is called.
     */
    public void sendData(final String status,final Device noke) {
        // The count is taken when this is called. The worker thread copies the queue later, so the
        // uploaded count can be larger.
        Log.wtf(TAG, "Data Count: " + data.length());

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.accumulate("session",status);
                    // Serializing and reparsing gives the body its own array, so entries appended
                    // after this line are neither sent nor counted. For example, with 3 entries
                    // queued, the body carries 3 and sentCount becomes 3.
                    JSONArray sent = new JSONArray(data.toString());
                    sentCount = sent.length();
                    jsonObject.accumulate("data",sent);

                    String url = nokeClientDefines.MAIN_URL + "noke/locks/upload";
                    Log.d("CLIENT", "DATA URL IS: " + url);

                    // Unlike the other requests, a failed POST here leaves the queue unchanged,
                    // because sendDataCallback removes entries only on a parsed "success" reply.
                    String result = POST(url, jsonObject);

                    sendDataCallback(result,noke);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();

    }

    /**
     * Removes the uploaded entries only when the reply has "result" equal to "success". A missing
     * key, another value or unparseable text keeps them for the next upload; entries added during
     * the upload always stay.
     */
    public void sendDataCallback(String result, final Device noke) {
        Log.w(TAG, "Send data callback result: " + result);
        try {
            JSONObject jObject  = new JSONObject(result);
            // Example: 3 entries are uploaded (sentCount 3) and 2 more arrive during the request.
            // A "success" reply removes index 0 three times, leaving only the 2 newer entries.
            if(jObject.getString("result").equals("success"))
                for (int x = 0; x < sentCount; x++)
                    data.remove(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the company domain, user name and password. The token is not ready when this returns;
     * it is set only once the worker thread reaches loginCallback. Requests started before then go
     * out without it.
     */
    public void login(final String companyDomain, final String userName, final String password) {
        Log.d(TAG, "Start login");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.accumulate("companyDomain", companyDomain);
                    jsonObject.accumulate("userName", userName);
                    jsonObject.accumulate("password",password);

                    // The URL is built from the base, the company placeholder, the user section
                    // and the login command. The other account requests use the same pattern.
                    String url = nokeClientDefines.MAIN_URL+nokeClientDefines.COMPANY_PLACEHOLDER+nokeClientDefines.SECTION_USER+nokeClientDefines.COMMAND_LOGIN;
                    Log.d(TAG,"URL: "+url);

                    String result = POST(url, jsonObject);

                    loginCallback(result);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();

    }

    /**
     * Stores the reply's "token" in the static mToken, so every instance uses it from then on. If
     * the reply is empty, unparseable or lacks "token", getString throws and the previous token is
     * kept.
     */
    public void loginCallback(String result) {
        Log.w(TAG, "Login callback received");

        JSONObject jObject  = null;
        try {
            jObject = new JSONObject(result);
            String token = jObject.getString("token");
            mToken=token;
            // Logs only whether a token is present, never its value.
            Log.d(TAG,"Login token is "+(mToken.isEmpty() ? "not set" : "set"));

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the new user's fields along with a fixed "no picture" profilePic. Only JSONException
     * is caught here, because POST handles its own I/O failures.
     */
    public void addNewUser(final String description, final String email, final String firstName,final String lastName,final String userName,final String timeZone,final String password) {
        Log.d(TAG, "Start addNewUser");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.accumulate("description", description);
                    jsonObject.accumulate("email", email);
                    jsonObject.accumulate("firstName",firstName);
                    jsonObject.accumulate("lastName", lastName);
                    jsonObject.accumulate("userName", userName);
                    jsonObject.accumulate("profilePic", "no picture");
                    jsonObject.accumulate("timeZone", timeZone);
                    jsonObject.accumulate("password",password);

                    String url = nokeClientDefines.MAIN_URL+nokeClientDefines.COMPANY_PLACEHOLDER+nokeClientDefines.SECTION_USER+nokeClientDefines.COMMAND_NEWUSER;

                    String result = POST(url, jsonObject);

                    // Gets "" when the request failed. addNewUserCallback only logs it.
                    addNewUserCallback(result);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        thread.start();

    }

    public void addNewUserCallback(String result) {
        Log.w(TAG, "Add new user result: " + result);
    }

    /**
     * Posts the userId and passes the raw reply to getUserCallback, which only logs it.
     */
    public void getUser(final Integer userId) {
        Log.d(TAG, "Start get User");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.accumulate("userId", userId);

                    String url = nokeClientDefines.MAIN_URL+nokeClientDefines.COMPANY_PLACEHOLDER+nokeClientDefines.SECTION_USER+nokeClientDefines.COMMAND_GETUSER;

                    // Logs whether a login token is present when the request is built. The token
                    // value itself is not logged.
                    Log.d(TAG,"Login token is "+(mToken.isEmpty() ? "not set" : "set"));

                    String result = POST(url, jsonObject);

                    getUserCallback(result);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG,e.getMessage());
                }
            }
        });

        thread.start();

    }

    /**
     * Only logs. Any parsing of user data has to be added here.
     */
    public void getUserCallback(String result) {
        Log.w(TAG, "Get user callback result: " + result);
    }

    /**
     * Posts an empty JSON object. There is no try block because no accumulate call can throw here.
     */
    public void getLocks() {
        Log.d(TAG, "Start get Locks");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();

                String url = nokeClientDefines.MAIN_URL+nokeClientDefines.COMPANY_PLACEHOLDER+nokeClientDefines.SECTION_LOCKS+nokeClientDefines.COMMAND_GETLOCKS;

                String result = POST(url, jsonObject);

                getLocksCallback(result);

            }
        });

        thread.start();

    }

    public void getLocksCallback(String result) {
        Log.w(TAG, "Get locks callback result: " + result);
    }

    /**
     * The argument is sent under the key lockId, not padlockId.
     */
    public void removeLock(final Integer padlockId) {
        Log.d(TAG, "Start get User");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.accumulate("lockId", padlockId);
                    String url = nokeClientDefines.MAIN_URL+nokeClientDefines.COMPANY_PLACEHOLDER+nokeClientDefines.SECTION_LOCKS+nokeClientDefines.COMMAND_REMOVELOCK;

                    Log.d(TAG,"Login token is "+(mToken.isEmpty() ? "not set" : "set"));

                    String result = POST(url, jsonObject);

                    removeLockCallback(result);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG,e.getMessage());
                }
            }
        });

        thread.start();

    }

    public void removeLockCallback(String result) {
        Log.w(TAG, "Remove lock callback result: " + result);
    }

    /**
     * Unlike removeLock, the id goes out under the key padlockId.
     */
    public void getPadlock(final Integer padlockId) {
        Log.d(TAG, "Start get User");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.accumulate("padlockId", padlockId);
                    String url = nokeClientDefines.MAIN_URL+nokeClientDefines.COMPANY_PLACEHOLDER+nokeClientDefines.SECTION_LOCKS+nokeClientDefines.COMMAND_GETPADLOCK;

                    Log.d(TAG,"Login token is "+(mToken.isEmpty() ? "not set" : "set"));

                    String result = POST(url, jsonObject);

                    getPadlockCallback(result);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG,e.getMessage());
                }
            }
        });

        thread.start();

    }

    public void getPadlockCallback(String result) {
        Log.w(TAG, "Get padlock callback result: " + result);
    }

    /**
     * Posts the new lock's name, serial, MAC and settings. A JSONException from accumulate is
     * caught inside the try, and the request is still sent with whatever fields were added before
     * the failure.
     */
    public void newPadlock(final String name, final String serial, final String mac, final Integer radioTx, final Integer timeout, final Integer lockoutCount, final Integer longPressTime) {
        Log.d(TAG, "Start get Locks");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.accumulate("macAddress", mac);
                    jsonObject.accumulate("serial",serial);
                    jsonObject.accumulate("name",name);
                    jsonObject.accumulate("radioTx",radioTx);
                    jsonObject.accumulate("timeout",timeout);
                    jsonObject.accumulate("lockoutCount",lockoutCount);
                    jsonObject.accumulate("longPressTime",longPressTime);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                String url = nokeClientDefines.MAIN_URL+nokeClientDefines.COMPANY_PLACEHOLDER+nokeClientDefines.SECTION_LOCKS+nokeClientDefines.COMMAND_NEWPADLOCK;

                // Runs even if building the body failed above.
                String result = POST(url, jsonObject);

                newPadlockCallback(result);

            }
        });

        thread.start();

    }

    public void newPadlockCallback(String result) {
        Log.w(TAG, "New padlock callback result: " + result);
    }

    /**
     * The parameter is named data and hides the upload queue field inside this method. The body's
     * "data" is therefore the argument string, not the queued entries.
     */
    public void decipher(final String data) {
        Log.d(TAG, "Start get User");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.accumulate("data", data);
                    String url = nokeClientDefines.MAIN_URL+nokeClientDefines.COMPANY_PLACEHOLDER+nokeClientDefines.SECTION_LOCKS+nokeClientDefines.COMMAND_DECIPHER;

                    Log.d(TAG,"Login token is "+(mToken.isEmpty() ? "not set" : "set"));

                    String result = POST(url, jsonObject);

                    decipherCallback(result);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG,e.getMessage());
                }
            }
        });

        thread.start();

    }

    public void decipherCallback(String result) {
        Log.w(TAG, "Decipher callback result: " + result);
    }

    /**
     * Uses the no-body overload of POST, so the server receives an empty JSON object.
     */
    public void getActivity() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                String url = nokeClientDefines.MAIN_URL+nokeClientDefines.COMPANY_PLACEHOLDER+nokeClientDefines.SECTION_ACTIVITY+nokeClientDefines.COMMAND_GETACTIVITY;

                String result = POST(url);

                getActivityCallback(result);

            }
        });

        thread.start();

    }

    public void getActivityCallback(String result) {
        Log.w(TAG, "Get activity callback result: " + result);
    }

    /**
     * Posts groupId to the group section's get-group command.
     */
    public void getGroup(final Integer groupId) {
        Log.d(TAG, "Start get User");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.accumulate("groupId", groupId);
                    String url = nokeClientDefines.MAIN_URL+nokeClientDefines.COMPANY_PLACEHOLDER+nokeClientDefines.SECTION_GROUP+nokeClientDefines.COMMAND_GETGROUP;

                    Log.d(TAG,"Login token is "+(mToken.isEmpty() ? "not set" : "set"));

                    String result = POST(url, jsonObject);

                    getGroupCallback(result);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG,e.getMessage());
                }
            }
        });

        thread.start();

    }

    public void getGroupCallback(String result) {
        Log.w(TAG, "Get group callback result: " + result);
    }

    /**
     * Sends the group name and description. The reply goes only to the log.
     */
    public void newGroup(final String groupName, final String groupDescription) {
        Log.d(TAG, "Start get User");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.accumulate("groupName", groupName);
                    jsonObject.accumulate("groupDescription", groupDescription);
                    String url = nokeClientDefines.MAIN_URL+nokeClientDefines.COMPANY_PLACEHOLDER+nokeClientDefines.SECTION_GROUP+nokeClientDefines.COMMAND_NEWGROUP;

                    Log.d(TAG,"Login token is "+(mToken.isEmpty() ? "not set" : "set"));

                    String result = POST(url, jsonObject);

                    newGroupCallback(result);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG,e.getMessage());
                }
            }
        });

        thread.start();

    }

    public void newGroupCallback(String result) {
        Log.w(TAG, "New group callback result: " + result);
    }

    /**
     * Uses SECTION_GROUPS, a separate constant from the SECTION_GROUP used by the single-group
     * requests.
     */
    public void getGroups() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                String url = nokeClientDefines.MAIN_URL+nokeClientDefines.COMPANY_PLACEHOLDER+nokeClientDefines.SECTION_GROUPS+nokeClientDefines.COMMAND_GETGROUPS;

                String result = POST(url);

                getGroupsCallback(result);

            }
        });

        thread.start();

    }

    public void getGroupsCallback(String result) {
        Log.w(TAG, "Get groups callback result: " + result);
    }

    /**
     * Posts an empty object, like getLocks, with no try block because nothing here throws
     * JSONException.
     */
    public void getCompany() {
        Log.d(TAG, "Start get User");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                JSONObject jsonObject = new JSONObject();

                String url = nokeClientDefines.MAIN_URL+nokeClientDefines.COMPANY_PLACEHOLDER+nokeClientDefines.SECTION_COMPANY+nokeClientDefines.COMMAND_GETCOMPANY;

                Log.d(TAG,"Login token is "+(mToken.isEmpty() ? "not set" : "set"));

                String result = POST(url, jsonObject);

                getCompanyCallback(result);

            }
        });

        thread.start();

    }

    public void getCompanyCallback(String result) {
        Log.w(TAG, "Get company callback result: " + result);
    }

    /**
     * Like getActivity, this uses the no-body POST overload.
     */
    public void getUsers() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                String url = nokeClientDefines.MAIN_URL+nokeClientDefines.COMPANY_PLACEHOLDER+nokeClientDefines.SECTION_USER+nokeClientDefines.COMMAND_GETUSERS;

                String result = POST(url);

                getUsersCallback(result);

            }
        });

        thread.start();

    }

    public void getUsersCallback(String result) {
        Log.w(TAG, "Get users callback result: " + result);
    }

    /**
     * Sends both ids. The URL uses the activity section, not the group section.
     */
    public void getGroupPadlock(final Integer groupId, final Integer lockId) {
        Log.d(TAG, "Start get User");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.accumulate("lockId", lockId);
                    jsonObject.accumulate("groupId", groupId);
                    String url = nokeClientDefines.MAIN_URL+nokeClientDefines.COMPANY_PLACEHOLDER+nokeClientDefines.SECTION_ACTIVITY+nokeClientDefines.COMMAND_GETGROUPPADLOCK;

                    Log.d(TAG,"Login token is "+(mToken.isEmpty() ? "not set" : "set"));

                    String result = POST(url, jsonObject);

                    getGroupPadlockCallback(result);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG,e.getMessage());
                }
            }
        });

        thread.start();

    }

    public void getGroupPadlockCallback(String result) {
        Log.w(TAG, "Get group padlock: " + result);
    }

    /**
     * Pairs SECTION_ACTIVITY with COMMAND_GETGROUP, the same command constant that getGroup pairs
     * with SECTION_GROUP, so the two requests differ only in their section.
     */
    public void getGroupActivity(final Integer groupId) {
        Log.d(TAG, "Start get User");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.accumulate("groupId", groupId);
                    String url = nokeClientDefines.MAIN_URL+nokeClientDefines.COMPANY_PLACEHOLDER+nokeClientDefines.SECTION_ACTIVITY+nokeClientDefines.COMMAND_GETGROUP;

                    Log.d(TAG,"Login token is "+(mToken.isEmpty() ? "not set" : "set"));

                    String result = POST(url, jsonObject);

                    getGroupActivityCallback(result);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG,e.getMessage());
                }
            }
        });

        thread.start();

    }

    public void getGroupActivityCallback(String result) {
        Log.w(TAG, "Get group activity result: " + result);
    }

    /**
     * Posts groupId under the activity section with the group-user command.
     */
    public void getGroupUser(final Integer groupId) {
        Log.d(TAG, "Start get User");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.accumulate("groupId", groupId);
                    String url = nokeClientDefines.MAIN_URL+nokeClientDefines.COMPANY_PLACEHOLDER+nokeClientDefines.SECTION_ACTIVITY+nokeClientDefines.COMMAND_GETGROUPUSER;

                    Log.d(TAG,"Login token is "+(mToken.isEmpty() ? "not set" : "set"));

                    String result = POST(url, jsonObject);

                    getGroupUserCallback(result);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG,e.getMessage());
                }
            }
        });

        thread.start();

    }

    public void getGroupUserCallback(String result) {
        Log.w(TAG, "Get group user callback result: " + result);
    }

    /**
     * Sends groupId and lockId to the group section's add-lock command. Only the log shows whether
     * it succeeded.
     */
    public void addLockToGroup(final Integer groupId, final Integer lockId) {
        Log.d(TAG, "Start get User");

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();

                    jsonObject.accumulate("groupId", groupId);
                    jsonObject.accumulate("lockId", lockId);
                    String url = nokeClientDefines.MAIN_URL+nokeClientDefines.COMPANY_PLACEHOLDER+nokeClientDefines.SECTION_GROUP+nokeClientDefines.COMMAND_ADDLOCKTOGROUP;

                    Log.d(TAG,"Login token is "+(mToken.isEmpty() ? "not set" : "set"));

                    String result = POST(url, jsonObject);

                    addLockToGroupCallback(result);

                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG,e.getMessage());
                }
            }
        });

        thread.start();

    }

    /**
     * Receives "" when POST failed, so a missing log body means the request never got a successful
     * reply.
     */
    public void addLockToGroupCallback(String result) {
        Log.w(TAG, "Add lock to group callback: " + result);
    }
}
