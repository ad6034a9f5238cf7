/*
 * Wraps android.util.Base64. Encoding writes no line breaks, and decoding with DEFAULT also
 * accepts text that contains them.
 */
package com.ixvelix.billing.utils;

/**
 * Plain Base64 (no line breaks) for payloads, keys and signatures.
 */
public class Base64 {
    public static String encode(byte[] source) {
        return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
    }

    /** @throws IllegalArgumentException if the text is not Base64 */
    public static byte[] decode(String source) {
        return android.util.Base64.decode(source, android.util.Base64.DEFAULT);
    }
}
