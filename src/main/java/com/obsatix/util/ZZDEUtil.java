/*
 * Decrypts Base64-encoded DES/CBC ciphertext into a string using the fixed key constant. de hides
 * every failure by printing the stack trace and returning an empty string, so callers cannot tell
 * a decryption error from empty plaintext.
 */
package com.obsatix.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 安卓端的解密
 */
public class ZZDEUtil {
    //秘钥
    public static final String ZDKEY = "DES_KEY_PLACEHOLDER";

    public static String de (String data) {
        try {
            return de2Str(data, ZDKEY);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    private static String de2Str(String data, String key) throws Exception {
        // The same decoded key bytes serve as both the DES key and the CBC initialization vector.
        byte[] bt = Base64.decode(key, Base64.DEFAULT);
        IvParameterSpec zeroIv = new IvParameterSpec(bt);
        DESKeySpec dks = new DESKeySpec(bt);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key2 = keyFactory.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, key2, zeroIv);
        byte[] decryptedData = cipher.doFinal(Base64.decode(data, Base64.DEFAULT));
        return new String(decryptedData);
    }
}
