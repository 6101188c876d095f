// A replacement for the lock maker's SDK class nokedefines: hex and array helpers.
package com.callabex.ilspartlookup.nokeSDK;

public class nokedefines {

    public static String bytesToHex(byte[] bytes) {
        return nokeServerDefines.bytesToHex(bytes);
    }

    public static byte[] hexToBytes(String hex) {
        return nokeServerDefines.hexToBytes(hex);
    }

    public static void copyArray(byte[] dst, byte[] src, int length) {
        copyArray(dst, 0, src, 0, length);
    }

    public static void copyArray(byte[] dst, int dstOffset, byte[] src, int srcOffset, int length) {
        System.arraycopy(src, srcOffset, dst, dstOffset, length);
    }
}
