// Stand-in for the YouTube Android Player API (not served): no player host here, so initialize() hands out a player
// that only keeps the video id, position and state in fields (or reports INTERNAL_ERROR without a key).
package com.google.android.youtube.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    public YouTubePlayerView(Context context) {
        super(context);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Answers synchronously inside initialize(), whereas the real API answers later, after
     * connecting to the YouTube app.
     */
    @Override
    public void initialize(String key, YouTubePlayer.b_2 listener) {
        if (TextUtils.isEmpty(key)) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.INTERNAL_ERROR);
        } else {
            listener.onInitializationSuccess(this, new Player(), false);
        }
    }

    static final class Player implements YouTubePlayer {
        String videoId;
        int position;
        int flags;
        boolean playing;
        boolean fullscreen;
        a_2 listener;

        @Override
        public void a() {
            playing = false;
            listener = null;
        }

        @Override
        public void a(int flags) {
            this.flags = flags;
        }

        @Override
        public void a(String videoId, int timeMillis) {
            this.videoId = videoId;
            position = timeMillis;
            playing = true;
        }

        @Override
        public void a(boolean fullscreen) {
            this.fullscreen = fullscreen;
            if (listener != null) listener.onFullscreen(fullscreen);
        }

        @Override
        public boolean b() {
            return playing;
        }

        /**
         * Stays at the last load's start time while playing, unlike a real player's current time.
         */
        @Override
        public int c() {
            return position;
        }

        @Override
        public void setOnFullscreenListener(a_2 listener) {
            this.listener = listener;
        }
    }
}
