/*
 * Signs a sorted parameter map with a shared secret and returns the result as an MD5 hex string.
 */
package com.ixlevia.fron.android_wms.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

public class Md5Util {

    /**
     * Upper-case hex MD5 of secret + key1value1key2value2... + secret, the keys in sorted order.
     */
    public static String md5Signature(TreeMap<String, String> params, String secret) {
        StringBuilder text = new StringBuilder(secret);
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Keys and values are joined with no separators and in the TreeMap's key order. For
            // secret S and {b=2, a=1}, the text is "Sa1b2S".
            text.append(entry.getKey()).append(entry.getValue());
        }
        text.append(secret);
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02X prints a negative byte as its unsigned value, so -1 becomes "FF". The
                // 16-byte digest always gives 32 characters.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
