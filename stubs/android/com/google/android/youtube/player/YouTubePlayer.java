// Stand-in for the YouTube Android Player API (not served): the player interface with the members YoutubeDialogActivity and a/t call.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    /** Releases the player. */
    void a();

    void a(int flags);

    /** Loads the video and starts it at the given millisecond. */
    void a(String videoId, int timeMillis);

    void a(boolean fullscreen);

    /** Whether it is playing. */
    boolean b();

    /** Current position in milliseconds. */
    int c();

    void setOnFullscreenListener(a_2 listener);

    interface a_2 {
        void onFullscreen(boolean isFullscreen);
    }

    interface b_2 {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult error);
    }

    interface Provider {
        void initialize(String key, b_2 listener);
    }
}
