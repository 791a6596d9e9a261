/*
 * Robolectric tests for the video list, the playlist loader and the player screen, run against a
 * ContentServer that RssTest.useServer starts from a data folder, with optional setting overrides.
 * A test that starts a server stores it in the server field, and stop() shuts it down after each
 * test. The list tests start YoutubeOverviewActivity, wait for its adapter, then measure and lay
 * out the RecyclerView so that its rows exist. The loader tests call
 * YoutubeContentLoader.loadPlaylist directly. The player test drives YoutubeDialogActivity through
 * intent extras and reads the result it sets.
 */
package com.velrotor.reader.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.rss.RssTest;
import com.velrotor.reader.ui.YoutubeContentItem;
import com.velrotor.reader.ui.YoutubeContentLoader;
import com.velrotor.reader.ui.YoutubeDialogActivity;
import com.velrotor.reader.ui.YoutubeOverviewActivity;
import com.velrotor.stubserver.ContentServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import static org.robolectric.Shadows.shadowOf;

/** Videos: the playlist from the content-server stand-in, the player screen. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ContentServer server;

    /**
     * The settings go to RssTest.useServer as given; the returned server is kept so that stop()
     * can shut it down.
     */
    private void useServer(File dataDir, Object... settings) throws Exception {
        server = RssTest.useServer(dataDir, settings);
    }

    @After
    public void stop() {
        // JUnit makes a new instance for each test, so server is still null in tests that never
        // call useServer, such as the player test.
        if (server != null) server.stop();
    }

    /** Starts the video list and waits until its list is set. */
    private RecyclerView startVideoList() throws Exception {
        // setup() takes the activity through create, start and resume until it is visible.
        YoutubeOverviewActivity activity = Robolectric.buildActivity(YoutubeOverviewActivity.class).setup().get();
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.youtube_player_recycler_view);
        // The list may have no adapter right after setup, so wait until RssTest.await sees one
        // before reading rows.
        RssTest.await(() -> list.getAdapter() != null);
        // Measuring and laying out over 1080 by 5000 pixels makes the RecyclerView bind its rows,
        // so getChildAt(0) to getChildAt(2) return views.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    @Test
    public void videoListShowsHeaderAndOneCardPerItem() throws Exception {
        useServer(new File("stubs/server/data"));
        RecyclerView list = startVideoList();
        // The stub data gives three rows: position 0 is view type 0, the header, and position 2 is
        // type 1, a card. The header shows the same title that loaderReadsThePlaylist expects for
        // item 0.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(0, list.getAdapter().getItemViewType(0));
        assertEquals(1, list.getAdapter().getItemViewType(2));
        TextView header = (TextView) list.getChildAt(0).findViewById(R.id.youtube_content_title);
        assertEquals("The harbour bridge reopens", header.getText().toString());
        TextView third = (TextView) list.getChildAt(2).findViewById(R.id.youtube_content_title);
        assertEquals("Winter walk on the old canal", third.getText().toString());
        final ImageView thumbnail = (ImageView) list.getChildAt(2).findViewById(R.id.youtube_content_thumbnail);
        // The thumbnail image arrives after layout, so the test waits for a drawable instead of
        // checking for it at once.
        RssTest.await(() -> thumbnail.getDrawable() != null);
    }

    @Test
    public void tappingACardOpensThePlayerWithItsVideo() throws Exception {
        useServer(new File("stubs/server/data"));
        RecyclerView list = startVideoList();
        // Child 1 is the first card after the header, and its video id, vlrRowing02, must arrive
        // in the intent extra.
        list.getChildAt(1).findViewById(R.id.youtube_content_cardview).performClick();
        // Robolectric records activities that are started instead of launching them, so the intent
        // is read back from the shadow.
        Intent started = shadowOf((Activity) list.getContext()).getNextStartedActivity();
        assertEquals(YoutubeDialogActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("vlrRowing02", started.getStringExtra("YOUTUBE_VIDEO_ID_DIALOG"));
    }

    @Test
    public void loaderReadsThePlaylist() throws Exception {
        useServer(new File("stubs/server/data"));
        // With null, the loader reads the playlist that the stub data serves. An unknown id such
        // as PLunknown yields an empty list rather than an exception.
        ArrayList<YoutubeContentItem> items = new YoutubeContentLoader().loadPlaylist(null);
        assertEquals(3, items.size());
        assertEquals("vlrHarbour01", items.get(0).getVideoId());
        assertEquals("The harbour bridge reopens", items.get(0).getTitle());
        // The published timestamp is cut to its date, yyyy-MM-dd; for example, item 1's
        // 2026-12-11T16:05:00.000Z would become 2026-12-11.
        assertEquals("2026-12-10", items.get(0).getPublishedAt());
        // Thumbnail URLs start with the stub server's base URL followed by /youtube/thumb/ and the
        // video id.
        assertTrue(items.get(0).getUrl().startsWith(server.baseUrl() + "/youtube/thumb/vlrHarbour01"));
        assertTrue(new YoutubeContentLoader().loadPlaylist("PLunknown").isEmpty());
    }

    @Test
    public void itemWithBadDateShowsToday() throws Exception {
        File data = tmp.newFolder("data");
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        File videos = new File(data, "videos.json");
        // Only item 1's timestamp is replaced with text that cannot be parsed; item 2 keeps its
        // date, so one bad date must not affect the others.
        FileUtils.writeStringToFile(videos, FileUtils.readFileToString(videos, "UTF-8").replace("2026-12-11T16:05:00.000Z", "last Tuesday"), "UTF-8");
        useServer(data);
        ArrayList<YoutubeContentItem> items = new YoutubeContentLoader().loadPlaylist(null);
        // For the bad date, the expected value is today's date formatted as yyyy-MM-dd in the
        // default locale.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date()), items.get(1).getPublishedAt());
        assertEquals("2026-12-08", items.get(2).getPublishedAt());
    }

    @Test
    public void emptyApiKeyMakesNoRequest() throws Exception {
        final AtomicInteger hits = new AtomicInteger();
        // A separate HTTP server on a free port (0) counts every request and answers 500, so any
        // request the loader made would show up in hits.
        HttpServer counter = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        counter.createContext("/", ex -> { hits.incrementAndGet(); ex.sendResponseHeaders(500, -1); ex.close(); });
        counter.start();
        try {
            // The playlist URL template, with its {ID}, {LIMIT} and {API_KEY} placeholders, points
            // at the counter, and the key is empty. The loader must return an empty list without
            // calling it.
            useServer(new File("stubs/server/data"), "google_developer_api_key", "",
                    "url_youtube_playlist_items", "http://127.0.0.1:" + counter.getAddress().getPort() + "/p?id={ID}&l={LIMIT}&k={API_KEY}");
            assertTrue(new YoutubeContentLoader().loadPlaylist(null).isEmpty());
            assertEquals(0, hits.get());
        } finally {
            // stop(0) shuts the counter down at once, even if an assertion failed.
            counter.stop(0);
        }
    }

    @Test
    public void playerPlaysTheVideoAndReturnsItsPosition() throws Exception {
        Intent intent = new Intent(Application.getAppContext(), YoutubeDialogActivity.class)
                .putExtra("YOUTUBE_VIDEO_ID_DIALOG", "vlrRowing02").putExtra("YOUTUBE_TIMESTAMP_DIALOG", 4200);
        ActivityController<YoutubeDialogActivity> controller = Robolectric.buildActivity(YoutubeDialogActivity.class, intent).setup();
        YoutubeDialogActivity activity = controller.get();
        // Back finishes the screen with RESULT_OK and returns the player's position and playing
        // state. The stub player keeps the loaded 4200 and reports playing after a load, so those
        // are the expected values.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(4200, result.getIntExtra("YOUTUBE_TIMESTAMP_DIALOG", -1));
        assertTrue(result.getBooleanExtra("YOUTUBE_VIDEO_PLAYING_STATE", false));
    }
}
