/*
 * Exercises nokeClient against LockServer, which is started before each test with no valid token.
 * nokeClient reports results only as log lines tagged "nokeClient". reply() counts the lines with
 * a given prefix, runs the call, waits for one more and returns the text after the prefix. login()
 * uses the same mechanism and has to run before any call that needs the stored token. The unlock
 * test also connects a Device to Padlock and collects the lock's replies from local broadcasts.
 */
package com.callabex.ilspartlookup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.callabex.ilspartlookup.nokeClient.nokeClient;
import com.callabex.ilspartlookup.nokeSDK.Device;
import com.callabex.ilspartlookup.nokeSDK.nokeLockSDKService;
import com.callabex.ilspartlookup.nokeSDK.nokedefines;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.LockServer;
import stubs.Padlock;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

/** Job 17: nokeClient against the lock maker's web server stand-in (fresh, no valid token, per test). */
public class NokeClientTest extends AppTest {

    private final nokeClient client = new nokeClient();
    /** The first two bytes of each reply the padlock sent to the app. */
    private final List<String> fromLock = new ArrayList<String>();
    private final BroadcastReceiver lockReplies = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            fromLock.add(nokedefines.bytesToHex(intent.getByteArrayExtra(nokeLockSDKService.EXTRA_DATA)).substring(0, 4));
        }
    };

    @Before
    public void startLockServer() {
        LockServer.start();
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(lockReplies);
    }

    /** What nokeClient logged after prefix, oldest first. */
    private List<String> logged(String prefix) {
        List<String> texts = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("nokeClient")) {
            // Only lines starting with the prefix are kept, with the prefix cut off, so each entry
            // holds just the reply text.
            if (item.msg.startsWith(prefix)) texts.add(item.msg.substring(prefix.length()));
        }
        return texts;
    }

    /** Runs call, waits for its callback's log line after prefix and returns the reply in it. */
    private String reply(String prefix, Runnable call) throws InterruptedException {
        // Counting first lets one prefix be used repeatedly in a test: the reply returned is the
        // first line logged after the call, at index before.
        int before = logged(prefix).size();
        call.run();
        waitFor(() -> logged(prefix).size() > before);
        return logged(prefix).get(before);
    }

    /** Logs in with the stand-in's account and waits until the token is stored. */
    private void login() throws InterruptedException {
        // login's callback logs "set" once a token has been stored.
        assertEquals("set", reply("Login token is ", () -> client.login(LockServer.COMPANY, LockServer.USER, LockServer.PASSWORD)));
    }

    @Test
    public void callsNeedTheTokenThatLoginStores() throws Exception {
        String company = "Get company callback result: ";
        // Without a token, the company callback logs an empty result, and a login with the wrong
        // password leaves it empty.
        assertEquals("", reply(company, client::getCompany));
        reply("Login callback received", () -> client.login(LockServer.COMPANY, LockServer.USER, "wrong"));
        assertEquals("", reply(company, client::getCompany));

        login();
        // Only after a successful login does the reply parse as JSON that names the company
        // domain.
        JSONObject reply = new JSONObject(reply(company, client::getCompany));
        assertEquals(LockServer.COMPANY, reply.getJSONObject("company").getString("companyDomain"));
    }

    @Test
    public void unlockAndSyncLockWriteTheServersPacketsToTheLockWhichOpens() throws Exception {
        LocalBroadcastManager.getInstance(app).registerReceiver(lockReplies, new IntentFilter(nokeLockSDKService.RECEIVED_APP_DATA));
        nokeLockSDKService service = Padlock.install().service;
        service.initialize();
        Device noke = new Device("NOKE", Padlock.MAC);
        service.addNokeDevice(noke);
        service.startBLE();
        waitFor(() -> !Arrays.equals(new byte[20], noke.Status)); // connected: the lock's session is read
        login();

        client.unlock(noke.strStatus(), noke);
        // Each call waits for exactly one more lock reply before the next, so the two replies are
        // matched to their calls.
        waitFor(() -> fromLock.size() == 1);
        client.syncLock(noke);
        waitFor(() -> fromLock.size() == 2);
        assertEquals(asList("5160", "5160"), fromLock); // opened, twice
        // An empty TxToLockPackets shows that every queued packet was written out to the lock.
        assertEquals(0, noke.TxToLockPackets.size());
    }

    @Test
    public void sendDataKeepsTheDataUntilTheServerSaysSuccess() throws Exception {
        Device noke = new Device("NOKE", LockServer.LOCK_MAC);
        String sent = "Send data callback result: ";
        // Data queued before login is not uploaded: the send fails without a token and nothing
        // reaches the server.
        client.addDataToArray("0A1B2C");
        assertEquals("", reply(sent, () -> client.sendData("00", noke)));
        assertEquals(0, LockServer.uploads().size());

        login();
        // Of two sends after login, the first uploads the queued item and the second uploads an
        // empty array, which shows that success cleared the queue.
        reply(sent, () -> client.sendData("00", noke));
        reply(sent, () -> client.sendData("00", noke));
        List<JSONArray> uploads = LockServer.uploads();
        assertEquals("[\"0A1B2C\"]", uploads.get(0).toString());
        assertEquals("[]", uploads.get(1).toString());
    }

    @Test
    public void dataAddedWhileAnUploadIsUnderwayGoesWithTheNext() throws Exception {
        // The override adds data after the request has gone out but before the reply is handled,
        // so that item must survive the clearing of the sent data.
        nokeClient client = new nokeClient() {
            @Override
            public void sendDataCallback(String result, Device noke) {
                addDataToArray("0D0E0F"); // after the body went out, before the reply is handled
                super.sendDataCallback(result, noke);
            }
        };
        Device noke = new Device("NOKE", LockServer.LOCK_MAC);
        String sent = "Send data callback result: ";
        login();
        client.addDataToArray("0A1B2C");
        reply(sent, () -> client.sendData("00", noke));
        reply(sent, () -> client.sendData("00", noke));
        // The second upload holds only the late item, not the one already sent.
        assertEquals("[\"0D0E0F\"]", LockServer.uploads().get(1).toString());
    }

    @Test
    public void requestsCarryTheCallersValuesAndText() throws Exception {
        login();
        JSONObject set = new JSONObject(reply("SET QUICK CLICK RESULT: ",
                () -> client.setQuickClick(new Device("NOKE", LockServer.LOCK_MAC), 1, 3, "1212")));
        // The quick-click count of 3 passed in comes back unchanged in the server's reply.
        assertEquals(3, set.getJSONObject("quickClick").getInt("qcCnt"));

        // The non-ASCII description checks that the text survives the round trip through newGroup
        // and getGroup.
        int groupId = new JSONObject(reply("New group callback result: ", () -> client.newGroup("Sheds", "Schuppen S\u00fcd"))).getInt("groupId");
        JSONObject group = new JSONObject(reply("Get group callback result: ", () -> client.getGroup(groupId)));
        assertEquals("Schuppen S\u00fcd", group.getJSONObject("group").getString("groupDescription"));
    }

    @Test
    public void newPadlockThenGetLocksLogsTheLockList() throws Exception {
        login();
        String added = reply("New padlock callback result: ",
                () -> client.newPadlock("Gate", "SN-77", "F0:12:34:56:78:9A", 4, 30, 5, 2));
        int lockId = new JSONObject(added).getInt("lockId");

        JSONArray locks = new JSONObject(reply("Get locks callback result: ", client::getLocks)).getJSONArray("locks");
        // The server lists one lock before the add, so the list now has two, with the new one
        // second, carrying the returned id and the MAC given.
        assertEquals(2, locks.length());
        assertEquals(LockServer.LOCK_MAC, locks.getJSONObject(0).getString("macAddress"));
        assertEquals(lockId, locks.getJSONObject(1).getInt("lockId"));
        assertEquals("F0:12:34:56:78:9A", locks.getJSONObject(1).getString("macAddress"));
    }
}
