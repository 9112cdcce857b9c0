/*
 * Symmetric text encryption; encrypt and decrypt must be given the same key string.
 */
package com.app.pay.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES 加解密：密钥为密钥串的 MD5 摘要，密文为 Base64 文本。
 */
public class PBAESUtils {

    private static Cipher cipher(int mode, String key) throws Exception {
        // The MD5 of the key string is 16 bytes, so any key string yields an AES-128 key.
        byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(raw, "AES"));
        return cipher;
    }

    public static String encrypt(String key, String text) throws Exception {
        byte[] data = cipher(Cipher.ENCRYPT_MODE, key).doFinal(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(data);
    }

    public static String decrypt(String key, String text) throws Exception {
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet; a
        // wrong key or altered text normally fails with a padding exception.
        byte[] data = cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getMimeDecoder().decode(text));
        return new String(data, StandardCharsets.UTF_8);
    }
}
