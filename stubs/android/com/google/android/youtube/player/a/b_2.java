// Stand-in for the YouTube Android Player API internals (not served): argument check.
package com.google.android.youtube.player.a;

public final class b_2 {
    public static <T> T a(T reference, Object message) {
        if (reference == null) throw new NullPointerException(String.valueOf(message));
        return reference;
    }
}
