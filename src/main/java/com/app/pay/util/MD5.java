/*
 * Hashes a file in 8 KiB reads and renders the 16-byte digest as 32 lowercase hex characters.
 */
package com.app.pay.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

public class MD5 {
    /**
     * 文件的 MD5，小写十六进制。
     */
    public static String getFileMD5(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        try (InputStream is = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (byte b : digest.digest()) {
            // "%02x" keeps the leading zero and prints a negative byte as its unsigned value, e.g.
            // 10 gives "0a" and -1 gives "ff".
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
