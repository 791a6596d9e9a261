// Stand-in for the YouTube Android Player API internals (not served): the connection client t reports fullscreen changes to.
package com.google.android.youtube.player.a;

public interface d_2 {
    void a(boolean fullscreen);

    void d();
}
