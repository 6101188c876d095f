package com.callabex.ilspartlookup.nokeSDK;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class Device {

    public byte combinedkey[];
    public byte keytype;
    BluetoothDevice bluetoothDevice;
    BluetoothGatt gatt;
    int connectionState;
    Context mContext;
    public nokeLockSDKService mService;
    private nokeServerSDK.keyObject limitedkey;
    public String mac;
    public String name;
    public byte Status[];
    private String derivedKey;
    private String unlockCmd;

    public ArrayList<Packet> TxToLockPackets;
    private ArrayList<Packet> TxToServerPackets;

    public Device(String devicename, String macaddress){
        combinedkey = new byte[16];
        keytype = 0x02;
        mac = "";
        name = "";
        Status = new byte[20];
        derivedKey = "";
        unlockCmd = "";
        this.name = devicename;
        this.mac = macaddress;
        TxToLockPackets = new ArrayList<Packet>();
        TxToServerPackets = new ArrayList<Packet>();
    }

    public String strStatus()
    {
        return nokedefines.bytesToHex(Status);
    }

    void SetStatus(byte[] statusIn)
    {
        if(statusIn.length >= 20)
        {
            for(int x = 0; x < 20; x++)
            {
                Status[x] = statusIn[x];
            }
        }
    }

    public void sendCommand(String command){
        // Create new packet
        TxToLockPackets.clear();
        Packet p = new Packet();
        p.Data = nokedefines.hexToBytes(command);

        // Add packet to TxToLockPackets
        TxToLockPackets.add(p);

        // Send packet
        try {
            mService.writeRXCharacteristic(this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void setKey(String Key, int keyType){
        TxToLockPackets.clear();
        nokeServerSDK mServer = new nokeServerSDK(this.mContext);
        // Pad the key to 12 hex characters
        if(Key.length() < 12){
            for(int i = Key.length(); i < 12; i++){
                Key += 'A';
            }
        }
        Log.d("nokeSDK", "Key padded to " + Key.length() + " characters");
        byte key[] = nokedefines.hexToBytes(Key);
        TxToLockPackets.clear();
        int setkeyid = 0;
        // First encrypt the key with our abstracted encryption function
        // Key command type
        Packet p = new Packet();
        p.Data = nokedefines.hexToBytes(mServer.createSetKey(mac, nokedefines.bytesToHex(Status), key, (byte)keyType, setkeyid));
        TxToLockPackets.add(p);

        // Send packet
        try {
            mService.writeRXCharacteristic(this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void setLimitedKey(String Key, int keyType){
        TxToLockPackets.clear();
        nokeServerSDK mServer = new nokeServerSDK(this.mContext);
        // Pad the key to 12 hex characters
        if(Key.length() < 12){
            for(int i = Key.length(); i < 12; i++){
                Key += 'A';
            }
        }
        Log.d("nokeSDK", "Key padded to " + Key.length() + " characters");
        byte key[] = nokedefines.hexToBytes(Key);
        TxToLockPackets.clear();
        int setkeyid = 0;
        // First encrypt the key with our abstracted encryption function
        // Key command type
        Packet p = new Packet();
        p.Data = nokedefines.hexToBytes(mServer.createSetKey(mac, nokedefines.bytesToHex(Status), key, (byte)keyType, setkeyid));
        TxToLockPackets.add(p);

        // Power off type
        Packet shutdown = new Packet();
        shutdown.Data = nokedefines.hexToBytes(mServer.createShutdown(mac, nokedefines.bytesToHex(Status), setkeyid));
        TxToLockPackets.add(shutdown);

        // Send packet
        try {
            mService.writeRXCharacteristic(this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void addLockToFob(String seckey, String lockMac, int keyid){
        TxToLockPackets.clear();
        nokeServerSDK mServer = new nokeServerSDK(this.mContext);
        TxToLockPackets.clear();
        int commandId = 0;

        Packet p = new Packet();
        p.Data = nokedefines.hexToBytes(mServer.createAddLockOne(mac, nokedefines.bytesToHex(Status), commandId, lockMac, seckey, keyid));
        TxToLockPackets.add(p);

        Packet p2 = new Packet();
        p2.Data = nokedefines.hexToBytes(mServer.createAddLockTwo(mac, nokedefines.bytesToHex(Status), commandId, seckey, lockMac));
        TxToLockPackets.add(p2);

        // Send packet
        try {
            mService.writeRXCharacteristic(this);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public void getLimitedKey(){
        nokeServerSDK mServer = new nokeServerSDK(mContext);
        limitedkey = mServer.getLimitedCombinedKey(mac);
        derivedKey = limitedkey.derivedKey;
        unlockCmd = limitedkey.unlockCmd;
    }

    private byte[] encryptPacket(byte combinedkey[], byte data[], byte status[])
    {
        byte buffer[] = new byte[16];
        byte tmpkey[] = new byte[16];
        nokedefines.copyArray(tmpkey, combinedkey, 16);

        // Key set, now add session key to it
        for (int x = 0; x < tmpkey.length; x++) {
            int total = nokeServerDefines.toUnsigned(tmpkey[x]) + nokeServerDefines.toUnsigned(Status[x]);
            tmpkey[x] = (byte)total;
        }

        // All set, encrypt the packet
        aes.aes_enc_dec(data, tmpkey, (byte) 1);
        nokedefines.copyArray(buffer, data, 16);
        return buffer;
    }

    public void offlineUnlock()
    {
        byte[] unlockCommand = nokedefines.hexToBytes(unlockCmd);
        byte[] header = new byte[]{unlockCommand[0], unlockCommand[1], unlockCommand[2], unlockCommand[3]};
        byte[] commandpacket = new byte[20];
        for (int x = 0; x < header.length; x++) {
            commandpacket[x] = header[x];
        }

        byte[] cmddata = new byte[16];

        for (int x = 0; x < 16; x++) {
            cmddata[x] = unlockCommand[x + 4];
        }

        // Set TIME!!!
        Long tsLong = System.currentTimeMillis() / 1000;
        Log.d("TIME", "UNIX TIME: " + tsLong);

        // Copy the low four bytes of the timestamp in little-endian order
        ByteBuffer bb = ByteBuffer.allocate(Long.SIZE);
        bb.putLong(tsLong);
        byte[] b = bb.array();
        Log.d("TIME", "TIME BUFFER: " + nokedefines.bytesToHex(b));
        cmddata[2] = b[7];
        cmddata[3] = b[6];
        cmddata[4] = b[5];
        cmddata[5] = b[4];


        // Get derived Key
        byte[] preSessionKey = nokedefines.hexToBytes(derivedKey);

        // Generate checksum
        byte checksum = 0;
        for (int x = 0; x < 15; x++) {
            checksum = (byte) (cmddata[x] + (checksum));
        }

        cmddata[15] = checksum;

        // All set, encrypt the packet
        byte[] tmpbuffer = encryptPacket(preSessionKey, cmddata, Status);
        nokedefines.copyArray(commandpacket, 4, tmpbuffer, 0, 16);


        Log.d("DEVICE", "LIMITED KEY applied");
        TxToLockPackets.clear();
        Packet p = new Packet();
        p.Data = commandpacket;

        // Add packet to TxToLockPackets
        TxToLockPackets.add(p);

        // Send packet
        try {
            mService.writeRXCharacteristic(this);
        }catch(Exception e){
            e.printStackTrace();
        }

    }
}
