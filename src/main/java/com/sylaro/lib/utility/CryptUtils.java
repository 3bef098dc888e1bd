/*
 * Encrypts text with AES and returns the ciphertext as Base64.
 */
package com.sylaro.lib.utility;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class CryptUtils {

    // AES/ECB/PKCS5Padding with the key's UTF-8 bytes, Base64 (DEFAULT flags, as GBUtils.encryptAES).
    public static String encryptAES(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The key must be 16, 24 or 32 UTF-8 bytes or init throws; AppConfig.generateCryptKey
        // gives 16. Base64.DEFAULT wraps lines and adds a trailing newline.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.DEFAULT);
    }
}
