// A plain stand-in for the lock maker's command server: it holds the lock keys and makes commands.
package com.callabex.ilspartlookup.nokeSDK;

import android.content.Context;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class nokeServerSDK {

    // Command type bytes (header byte 1 and payload byte 0)
    public static final byte UNLOCK = 0x01;
    public static final byte GET_BATTERY = 0x02;
    public static final byte SET_KEY = 0x03;
    public static final byte SHUTDOWN = 0x04;
    public static final byte ADD_LOCK_ONE = 0x05;
    public static final byte ADD_LOCK_TWO = 0x06;

    // Each lock's 16-byte key by MAC, made at random on first use; lasts for the process
    private static final Map<String, byte[]> lockKeys = new HashMap<String, byte[]>();
    private static final SecureRandom random = new SecureRandom();

    // Data a lock sent for the server, by MAC
    public static final Map<String, List<byte[]>> dataFromLocks = new HashMap<String, List<byte[]>>();

    public static class keyObject {
        public String derivedKey;
        public String unlockCmd;
    }

    public nokeServerSDK(Context context) {
    }

    public static synchronized byte[] keyFor(String mac) {
        String k = mac.toUpperCase();
        byte[] key = lockKeys.get(k);
        if (key == null) {
            key = new byte[16];
            random.nextBytes(key);
            lockKeys.put(k, key);
        }
        return key.clone();
    }

    public String createUnlock(String mac, String session, int commandid) {
        return buildPacket(mac, session, UNLOCK, commandid, new byte[0], true);
    }

    public String createGetBattery(String mac, String session, int commandid) {
        return buildPacket(mac, session, GET_BATTERY, commandid, new byte[0], true);
    }

    // data: the 6-byte key in 6..11, the key type in 12
    public String createSetKey(String mac, String session, byte[] key, byte keyType, int id) {
        byte[] data = new byte[9];
        System.arraycopy(key, 0, data, 0, Math.min(key.length, 6));
        data[6] = keyType;
        return buildPacket(mac, session, SET_KEY, id, data, true);
    }

    public String createShutdown(String mac, String session, int id) {
        return buildPacket(mac, session, SHUTDOWN, id, new byte[0], true);
    }

    // data: the lock MAC (6 bytes) in 6..11, the key id in 12
    public String createAddLockOne(String mac, String session, int commandId, String lockMac, String seckey, int keyid) {
        byte[] data = new byte[9];
        byte[] lock = nokeServerDefines.hexToBytes(lockMac.replace(":", ""));
        System.arraycopy(lock, 0, data, 0, Math.min(lock.length, 6));
        data[6] = (byte) keyid;
        return buildPacket(mac, session, ADD_LOCK_ONE, commandId, data, true);
    }

    // data: the secret key's first 9 bytes (zero-padded) in 6..14
    public String createAddLockTwo(String mac, String session, int commandId, String seckey, String lockMac) {
        byte[] data = new byte[9];
        byte[] secret = nokeServerDefines.hexToBytes(seckey);
        System.arraycopy(secret, 0, data, 0, Math.min(secret.length, 9));
        return buildPacket(mac, session, ADD_LOCK_TWO, commandId, data, true);
    }

    // The lock's key, and an unlock packet whose payload is still in clear
    public keyObject getLimitedCombinedKey(String mac) {
        keyObject k = new keyObject();
        k.derivedKey = nokeServerDefines.bytesToHex(keyFor(mac));
        k.unlockCmd = buildPacket(mac, null, UNLOCK, 1, new byte[0], false);
        return k;
    }

    public void RxDataFromLock(String mac, byte[] data, byte[] status) {
        synchronized (dataFromLocks) {
            List<byte[]> list = dataFromLocks.get(mac);
            if (list == null) {
                list = new ArrayList<byte[]>();
                dataFromLocks.put(mac, list);
            }
            list.add(data.clone());
        }
    }

    // Header 7E type id 10, then the payload: type, id, Unix time (LE) in 2..5, data in 6..14,
    // byte sum of 0..14 in 15; encrypted under (lock key + session) byte by byte when asked.
    private static String buildPacket(String mac, String session, byte type, int id, byte[] data, boolean encrypt) {
        byte[] payload = new byte[16];
        payload[0] = type;
        payload[1] = (byte) id;
        long now = System.currentTimeMillis() / 1000;
        for (int x = 0; x < 4; x++) {
            payload[2 + x] = (byte) (now >> (8 * x));
        }
        System.arraycopy(data, 0, payload, 6, Math.min(data.length, 9));
        byte checksum = 0;
        for (int x = 0; x < 15; x++) {
            checksum = (byte) (checksum + payload[x]);
        }
        payload[15] = checksum;

        if (encrypt) {
            byte[] key = keyFor(mac);
            byte[] status = nokeServerDefines.hexToBytes(session);
            for (int x = 0; x < 16; x++) {
                key[x] = (byte) (key[x] + (x < status.length ? status[x] : 0));
            }
            aes.aes_enc_dec(payload, key, (byte) 1);
        }

        byte[] packet = new byte[20];
        packet[0] = 0x7E;
        packet[1] = type;
        packet[2] = (byte) id;
        packet[3] = 0x10;
        System.arraycopy(payload, 0, packet, 4, 16);
        return nokeServerDefines.bytesToHex(packet);
    }
}
