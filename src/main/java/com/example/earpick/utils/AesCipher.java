/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, using the key and IV
 * fixed at construction. Ciphertext is exchanged as Base64 text. A new Cipher is created for each
 * call, so calls share no cipher state.
 */
package com.example.earpick.utils;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private static final String CBC_PREFIX = "CBC/";
    private static final String AES_PREFIX = "AES/";

    public static final String PKCS5_PADDING = "PKCS5Padding";
    public static final String PKCS7_PADDING = "PKCS7Padding";

    private SecretKeySpec key;
    private IvParameterSpec iv;

    /**
     * Key and IV bytes come from the platform default charset; init later needs a 16-byte IV and a
     * 16, 24 or 32 byte key, or it throws.
     */
    public AesCipher(String key, String iv) throws Exception {
        this.iv = new IvParameterSpec(iv.getBytes());
        this.key = new SecretKeySpec(key.getBytes(), "AES");
    }

    private byte[] decryptBytes(byte[] cipherText) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_PREFIX + CBC_PREFIX + PKCS5_PADDING);
        cipher.init(Cipher.DECRYPT_MODE, key, iv);
        return cipher.doFinal(cipherText);
    }

    private byte[] encryptBytes(byte[] plainText) throws Exception {
        Cipher cipher = Cipher.getInstance(AES_PREFIX + CBC_PREFIX + PKCS5_PADDING);
        cipher.init(Cipher.ENCRYPT_MODE, key, iv);
        // PKCS5 padding always adds one to sixteen bytes, so a 5-byte input gives 16 bytes of
        // ciphertext and a 16-byte input gives 32.
        return cipher.doFinal(plainText);
    }

    public String encryptString(String str) throws Exception {
        return encode(encryptBytes(str.getBytes()));
    }

    public String decryptString(String str) throws Exception {
        return new String(decryptBytes(decode(str.getBytes())));
    }

    private static String encode(byte[] by) {
        return Base64.encodeToString(by, Base64.DEFAULT);
    }

    private static byte[] decode(byte[] encodeData) {
        return Base64.decode(encodeData, Base64.DEFAULT);
    }
}
