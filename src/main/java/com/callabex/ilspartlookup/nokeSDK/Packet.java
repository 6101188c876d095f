package com.callabex.ilspartlookup.nokeSDK;

public class Packet {
    public byte[] Data;

    public Packet(){
        Data = new byte[20];
    }

    public Packet(String data){
        this.Data = nokeServerDefines.hexToBytes(data);
    }

    public Packet(byte[] data){
        this.Data = data;
    }

    public String dataAsString(){
        return nokeServerDefines.bytesToHex(Data);
    }
}
