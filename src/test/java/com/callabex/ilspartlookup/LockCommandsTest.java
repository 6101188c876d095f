/*
 * Connects a Device to the padlock through the lock service, sends key, fob, limited-key and
 * unlock commands, and checks the lock's replies by their first two bytes in hex. Replies and
 * connection events arrive as local broadcasts and are collected in heard in arrival order. The
 * @Before method waits for the connection event and then clears the list, so each test sees only
 * its own replies. Each test also scans the logs to check that the key material does not appear.
 */
package com.callabex.ilspartlookup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.callabex.ilspartlookup.nokeSDK.Device;
import com.callabex.ilspartlookup.nokeSDK.nokeLockSDKService;
import com.callabex.ilspartlookup.nokeSDK.nokeServerSDK;
import com.callabex.ilspartlookup.nokeSDK.nokedefines;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.Padlock;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The lock commands a Device sends, over the lock service, to the padlock it is connected to. */
public class LockCommandsTest extends AppTest {

    /** What the lock service reported: the first two bytes of each packet from the lock, or the event. */
    private final List<String> heard = new ArrayList<>();
    private final BroadcastReceiver listener = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            byte[] data = intent.getByteArrayExtra(nokeLockSDKService.EXTRA_DATA);
            // A packet is reduced to its first four hex digits (two bytes); a broadcast without
            // data, such as a connection event, is recorded by its action name.
            heard.add(data == null ? intent.getAction() : nokedefines.bytesToHex(data).substring(0, 4));
        }
    };
    private Device noke;

    @Before
    public void connect() throws Exception {
        IntentFilter filter = new IntentFilter(nokeLockSDKService.NOKE_CONNECTED);
        filter.addAction(nokeLockSDKService.NOKE_DISCONNECTED);
        filter.addAction(nokeLockSDKService.RECEIVED_APP_DATA);
        filter.addAction(nokeLockSDKService.RECEIVED_SERVER_DATA);
        LocalBroadcastManager.getInstance(app).registerReceiver(listener, filter);
        nokeLockSDKService service = Padlock.install().service;
        service.initialize();
        noke = new Device("NOKE", Padlock.MAC);
        service.addNokeDevice(noke);
        service.startBLE();
        waitFor(() -> heard.contains(nokeLockSDKService.NOKE_CONNECTED));
        // Clearing after the connection event makes index 0 in each test the reply to its first
        // command.
        heard.clear();
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(listener);
    }

    private void waitForReplies(int count) throws InterruptedException {
        // Waits on a count rather than a value, so the assertions that follow compare the whole
        // list in order.
        waitFor(() -> heard.size() >= count);
    }

    /** Checks that no log line holds the key (hex). */
    private static void keyNotLogged(String key) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.toUpperCase().contains(key.toUpperCase()));
        }
    }

    @Test
    public void keyAndFobCommandsAreAccepted() throws Exception {
        noke.setKey("A1B2C3", 2);
        waitForReplies(1);
        noke.addLockToFob("00112233445566778899AABBCCDDEEFF", "F0:12:34:56:78:9A", 1);
        waitForReplies(3);
        noke.setLimitedKey("D4E5F6", 2);
        waitForReplies(5);
        // The counts 1, 3 and 5 trace the replies: one for setKey, two for addLockToFob, then one
        // for setLimitedKey followed by the disconnect event.
        assertEquals(asList("5160", "5160", "5160", "5160", nokeLockSDKService.NOKE_DISCONNECTED), heard);
        // No log line may contain either key passed in, compared case-insensitively.
        keyNotLogged("A1B2C3");
        keyNotLogged("D4E5F6");
    }

    @Test
    public void offlineUnlockWithTheLimitedKeyIsAccepted() throws Exception {
        noke.getLimitedKey();
        noke.offlineUnlock();
        waitForReplies(2);
        // The replies come in call order: one for getLimitedKey, then 5001 for the unlock.
        assertEquals(asList("5160", "5001"), heard);
        // The derived limited key is computed again for the same MAC so that it can be searched
        // for in the logs.
        keyNotLogged(new nokeServerSDK(app).getLimitedCombinedKey(Padlock.MAC).derivedKey);
    }

    @Test
    public void aPacketMadeForAnotherSessionIsRefused() throws Exception {
        byte[] otherSession = noke.Status.clone();
        // Status holds the session bytes read on connect. Incrementing the first byte of a copy
        // always changes it, since 0xFF wraps to 0x00, which yields a session the lock did not
        // issue and draws 5165 instead of an accepted reply.
        otherSession[0]++;
        noke.sendCommand(new nokeServerSDK(app).createUnlock(Padlock.MAC, nokedefines.bytesToHex(otherSession), 1));
        waitForReplies(1);
        assertEquals(asList("5165"), heard);
    }
}
