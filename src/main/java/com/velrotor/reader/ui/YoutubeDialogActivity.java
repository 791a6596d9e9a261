/*
 * Hosts a YouTube player for a single video in a dialog-styled activity. The video id and start
 * position arrive as intent extras. When the user backs out or leaves fullscreen, the activity
 * finishes with RESULT_OK and returns the player's position and playing state. The player is
 * initialized asynchronously, and the id is loaded only in onInitializationSuccess. getResources
 * wraps the platform resources once in VolatileResources and publishes them through Application,
 * and onConfigurationChanged updates that same object. Resume and pause report start and stop to
 * the app tracker.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.ApplicationTrackerHelper;
import com.velrotor.reader.utilities.android.VolatileResources;

public class YoutubeDialogActivity extends YouTubeBaseActivity implements YouTubePlayer.a_2, YouTubePlayer.b_2
{
    private YouTubePlayer player;

    private String videoId;
    private int timestamp;
    private Resources resources;

    @Override
    public void onBackPressed() {
        // Goes through finishWithResult so the caller gets the current position back.
        finishWithResult();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.youtube_dialog);

        // Disables the open animation.
        overridePendingTransition(0, 0);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        videoId = extras.getString("YOUTUBE_VIDEO_ID_DIALOG");
        // getInt yields 0 when the timestamp extra is absent.
        timestamp = extras.getInt("YOUTUBE_TIMESTAMP_DIALOG");

        String key = resources.getString(R.string.google_developer_api_key);
        YouTubePlayerView layout = (YouTubePlayerView) findViewById(R.id.youtube_player_view);
        // The outcome arrives later in onInitializationSuccess or onInitializationFailure.
        layout.initialize(key, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApplicationTrackerHelper.getInstance().onActivityStarted(AbstractTracker.StartingMethods.User);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ApplicationTrackerHelper.getInstance().onActivityStopped();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored)
    {
        // Kept so finishWithResult can read the position; it stays null until initialization
        // succeeds.
        this.player = player;

        this.player.a(true);
        // Makes onFullscreen the callback that closes this activity.
        this.player.setOnFullscreenListener(this);
        this.player.a(2);
        // With no video id the player is initialized but nothing is loaded.
        if (!TextUtils.isEmpty(videoId)) {
            this.player.a(videoId, timestamp);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult error)
    {
        if (error.isUserRecoverableError())
        {
            // Request code 1 identifies the recovery dialog's result.
            error.getErrorDialog(this, 1).show();
        }
        else
        {
            String error_user_visible_string = resources.getString(R.string.session_livestream_error_init, error.toString());
            Toast.makeText(this, error_user_visible_string,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onFullscreen(boolean isFullscreen) {
        // Leaving fullscreen ends the activity the same way the back button does.
        if (isFullscreen == false)
        {
            finishWithResult();
        }
    }

    private void finishWithResult() {
        Intent returnIntent = new Intent();
        // Without a player the result is still RESULT_OK, but with no extras.
        if (player != null) {
            int timestamp = player.c();
            returnIntent.putExtra("YOUTUBE_TIMESTAMP_DIALOG", timestamp);
            returnIntent.putExtra("YOUTUBE_VIDEO_PLAYING_STATE", player.b());
            player.a();
        }

        setResult(RESULT_OK, returnIntent);
        finish();
    }

    @Override
    public Resources getResources() {
        // Built only once; publishing it lets classes reading Application.getAppResources, such as
        // YoutubeContentLoader, see this wrapper.
        if (resources == null) {
            Resources r = super.getResources();
            resources = new VolatileResources(this, r);
            Application.setAppResources(resources);
        }

        return resources;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfiguration) {
        super.onConfigurationChanged(newConfiguration);
        final Resources r = getResources();
        // Display metrics come from the unwrapped resources, and the updated wrapper is
        // republished app-wide.
        r.updateConfiguration(newConfiguration, super.getResources().getDisplayMetrics());
        Application.setAppResources(r);
    }
}
