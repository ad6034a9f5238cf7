// Stand-in for Play services' Preconditions under the obfuscated name d_2 (j = checkNotNull with a message).
package com.google.android.gms.common.internal;

public class d_2 {
    public static <T> T j(T value, Object message) {
        if (value == null) throw new NullPointerException(String.valueOf(message));
        return value;
    }
}
