// A replacement for the lock maker's SDK class aes: AES-128 on one 16-byte block, in place.
package com.callabex.ilspartlookup.nokeSDK;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class aes {

    // mode 1 encrypts, 0 decrypts the first 16 bytes of data under the 16-byte key
    public static void aes_enc_dec(byte[] data, byte[] key, byte mode) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
            byte[] block = cipher.doFinal(data, 0, 16);
            System.arraycopy(block, 0, data, 0, 16);
        } catch (Exception e) {
            throw new IllegalStateException("AES failed", e);
        }
    }
}
