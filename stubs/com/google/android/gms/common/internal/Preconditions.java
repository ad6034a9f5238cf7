// Stand-in for Play services' Preconditions.
package com.google.android.gms.common.internal;

public class Preconditions {
    public static void checkArgument(boolean ok, Object message) {
        if (!ok) throw new IllegalArgumentException(String.valueOf(message));
    }

    public static void checkState(boolean ok, Object message) {
        if (!ok) throw new IllegalStateException(String.valueOf(message));
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) throw new NullPointerException("null reference");
        return value;
    }
}
