// Stand-in for the YouTube Android Player API internals (not served): wrapper around an object handed over by the embedded player; a(w) unwraps it.
package com.google.android.youtube.player.a;

public final class w {
    private final Object a;

    public w(Object object) {
        this.a = object;
    }

    public static Object a(w wrapper) {
        return wrapper.a;
    }
}
