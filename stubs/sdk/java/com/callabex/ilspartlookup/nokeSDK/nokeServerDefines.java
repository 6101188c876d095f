// A replacement for the lock maker's SDK class nokeServerDefines: byte and hex helpers.
package com.callabex.ilspartlookup.nokeSDK;

public class nokeServerDefines {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static int toUnsigned(byte b) {
        return b & 0xFF;
    }

    public static String bytesToHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int x = 0; x < bytes.length; x++) {
            out[x * 2] = HEX[(bytes[x] >> 4) & 0x0F];
            out[x * 2 + 1] = HEX[bytes[x] & 0x0F];
        }
        return new String(out);
    }

    public static byte[] hexToBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int x = 0; x < out.length; x++) {
            out[x] = (byte) Integer.parseInt(hex.substring(x * 2, x * 2 + 2), 16);
        }
        return out;
    }
}
