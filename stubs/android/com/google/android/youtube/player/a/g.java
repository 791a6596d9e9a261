// Stand-in for the YouTube Android Player API internals (not served): holder of the embedded player's fullscreen callback type.
package com.google.android.youtube.player.a;

public interface g {
    interface a_2 {
        void a(boolean flag);
    }
}
