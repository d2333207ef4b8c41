/*
 * Encrypts text with single DES in CBC mode with PKCS5 padding and returns Base64 without line
 * breaks. The same 8 bytes serve as both key and IV, so the same text and key always give the same
 * output.
 */
package com.jallafen.gamesdk.common.utils_base.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DES {

    /**
     * @return Base64 text of DES/CBC/PKCS5Padding, key and IV from the key's first 8 bytes
     */
    public static String encryptDES(String data, String key) throws Exception {
        // A key shorter than 8 UTF-8 bytes is padded with zero bytes, and a longer one is cut to
        // its first 8.
        byte[] keyBytes = Arrays.copyOf(key.getBytes(StandardCharsets.UTF_8), 8);
        Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE,
                SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(keyBytes));
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }
}
