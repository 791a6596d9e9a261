/*
 * Robolectric tests of the library screen against a local content server: each test downloads
 * issues through the app's own download path, then drives LibraryActivity's list, delete mode,
 * auto-delete lock, search and open actions and checks the database, stored files and started
 * intents. setUp clears three cached statics so each test builds fresh database, storage and
 * preference objects, then starts the server and saves a user; tearDown stops the server. download
 * relies on the app's download call first registering the issue, then on runService running the
 * queued DownloadService, with waitFor polling between the two. openLibrary and startApp give the
 * tests a loaded library and a restarted app.
 */
package com.velrotor.reader.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.request.Request;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.Start;
import com.velrotor.reader.activityhelper.AutoDelete;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadService;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.stubserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.concurrent.Callable;

/** The library of downloaded issues: listing, deleting, auto-delete, search, opening. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
    /**
     * Started fresh in setUp for every test and stopped in tearDown, so no test sees another's
     * server.
     */
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        // Nulling the cached instances by reflection makes the next lookup build new ones for this
        // test's application, instead of reusing whatever an earlier test left in the static
        // field.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(Storage.class, "instance", null);
        ReflectionHelpers.setStaticField(ReaderPreferenceUtilities.class, "sp", null);
        server = Start.startServerAndPointApp(new File("stubs/server/data"));
        // Credentials are stored before any download is requested, so the download calls below run
        // with a signed-in user.
        User.saveCredentials("ada@velrotor.example", "harbour7");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls up to 750 times, sleeping 20 ms and draining the main looper on each pass, about 15
     * seconds in all; the last idle runs callbacks posted just as the condition turned true, and
     * the final check fails with "timed out" if it never did.
     */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 750 && !done.call(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
        assertTrue("timed out", done.call());
    }

    /** The issue downloaded as a tapped kiosk cover does it, then its download date set back the given days. */
    public static Catalog download(final String customer, final int catalog, int daysAgo) throws Exception {
        // A throwaway BaseActivity is built only to reach downloadCatalog; the null, false and 0
        // arguments are those the kiosk tap path uses, as the method comment says.
        Robolectric.buildActivity(BaseActivity.class).setup().get()
                .downloadCatalog(Provisional.fetchItem(customer, catalog), null, false, 0);
        // runService needs the service intent the download call queues, so wait until the download
        // has been registered before running it.
        waitFor(() -> new DownloadManager().getDownloadInfo(customer, catalog) != null);
        runService();
        // Opens the app's database file directly so the downloaded timestamp can be rewritten; for
        // daysAgo 10 the modifier is "-10 day" and SQLite's DATETIME stores the local time ten
        // days back.
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("data.db").getPath(), null, 0);
        sql.execSQL("UPDATE catalogs SET downloaded = DATETIME('now', 'localtime', ?) WHERE catalog = ? AND customer = ?",
                new Object[] {"-" + daysAgo + " day", catalog, customer});
        // Only this extra connection is closed; DatabaseHelper keeps its own.
        sql.close();
        // Read back through DatabaseHelper so the returned Catalog carries the rewritten date.
        return DatabaseHelper.getInstance().getCatalog(customer, catalog);
    }

    /** Runs the download service the app last started until it stops itself. */
    public static void runService() throws Exception {
        // Drains the whole queue of started services and keeps the last DownloadService intent;
        // other services are dropped, and if none was queued started stays null.
        Application app = RuntimeEnvironment.getApplication();
        Intent started = null;
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            if (next.getComponent().getClassName().equals(DownloadService.class.getName())) started = next;
        }
        final DownloadService service = Robolectric.buildService(DownloadService.class, started).create().get();
        // Registering the service's binder makes the app's bindService calls reach this very
        // instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(started));
        // Flags 0 and start id 1 stand for a first, normal start.
        service.onStartCommand(started, 0, 1);
        // Both checks matter: the service stopping itself alone could happen while a download is
        // still marked active.
        waitFor(() -> shadowOf(service).isStoppedBySelf() && !new DownloadManager().hasActiveDownloads());
    }

    /**
     * Sets the activity up, then empties its queue of started activities so a test's later
     * getNextStartedActivity sees only what it caused, and waits until the list has laid out at
     * least one row.
     */
    static LibraryActivity openLibrary() throws Exception {
        final LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        waitFor(() -> activity.findViewById(R.id.library_recycler_view) != null
                && ((RecyclerView) activity.findViewById(R.id.library_recycler_view)).getChildCount() > 0);
        return activity;
    }

    /**
     * Throws if the view under id is missing or not a TextView, which fails the calling test.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheDownloadedIssuesWithCoverTitleDateAndState() throws Exception {
        download("velrotordaily", 1001, 0);
        download("velrotordaily", 1002, 0);
        LibraryActivity activity = openLibrary();
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        View newest = list.getChildAt(0);
        assertEquals("Velrotor Daily", text(newest, R.id.library_item_title));
        assertEquals("11 Dec 2026", text(newest, R.id.library_item_date));
        assertEquals("10 Dec 2026", text(list.getChildAt(1), R.id.library_item_date));
        assertEquals(View.GONE, newest.findViewById(R.id.library_download_progress_container).getVisibility());
        assertEquals("Snow ploughs ready for first frost", text(newest, R.id.headline));
        final ImageView cover = newest.findViewById(R.id.front_page_image);
        // Glide keeps its Request as the image's tag; waiting for isComplete shows the cover load
        // finished.
        waitFor(() -> ((Request) cover.getTag()).isComplete());
    }

    @Test
    public void aPausedDownloadShowsItsProgressAndTheToggleResumesIt() throws Exception {
        Provisional issue = Provisional.fetchItem("velrotorweekly", 2001);
        Robolectric.buildActivity(BaseActivity.class).setup().get().downloadCatalog(issue, null, false, 0);
        waitFor(() -> new DownloadManager().getDownloadInfo("velrotorweekly", 2001) != null);
        // After the registration above the issue is queued explicitly; the next assertion shows
        // the service run then leaves it paused.
        new DownloadManager().queueDownload(issue);
        runService();
        assertEquals(DownloadInfo.STATUS_PAUSED, new DownloadManager().getDownloadInfo("velrotorweekly", 2001).status);
        LibraryActivity activity = openLibrary();
        final RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        final View row = list.getChildAt(0);
        final ProgressBar progress = row.findViewById(R.id.library_download_progress_bar);
        waitFor(() -> row.findViewById(R.id.library_download_progress_container).getVisibility() == View.VISIBLE);
        // A paused issue shows zero progress out of its page count.
        assertEquals(0, progress.getProgress());
        assertEquals(DatabaseHelper.getInstance().getCatalog("velrotorweekly", 2001).getPages(), progress.getMax());
        assertTrue(row.findViewById(R.id.library_toggle_download_status).isShown());

        // Tapping the toggle flips the download's control to run, which the second service run
        // then completes.
        row.findViewById(R.id.library_toggle_download_status).performClick();
        waitFor(() -> new DownloadManager().getDownloadInfo("velrotorweekly", 2001).control == DownloadInfo.CONTROL_RUN);
        runService();
        waitFor(() -> {
            // The row may be rebound while the list refreshes, so the toggle is looked up again in
            // the single child when there is one, else in the original row; a missing toggle
            // counts as hidden.
            View toggle = list.getChildCount() == 1 ? list.getChildAt(0).findViewById(R.id.library_toggle_download_status) : row;
            return toggle == null || !toggle.isShown();
        });
        assertEquals(DownloadInfo.STATUS_SUCCESS, new DownloadManager().getDownloadInfo("velrotorweekly", 2001).status);
    }

    @Test
    public void selectedIssuesAreDeletedWithTheirFiles() throws Exception {
        download("velrotordaily", 1001, 0);
        Catalog deleted = download("velrotordaily", 1002, 0);
        final File files = Storage.getStorage().getFile(deleted.getPaperUrl());
        assertTrue(files.exists());
        LibraryActivity activity = openLibrary();
        final RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        // A long press on the first row's overlay enters delete mode with that row selected.
        list.getChildAt(0).findViewById(R.id.library_item_frontpage_feedback_overlay).performLongClick();
        assertEquals(LibraryActivity.StateOfLibrary.DELETING, activity.getLibraryState());
        activity.findViewById(R.id.library_delete_icon).performClick();
        // The list shrinks and the screen returns to normal before the files are gone; the file
        // removal is checked only after the service run that follows.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && activity.getLibraryState() == LibraryActivity.StateOfLibrary.NORMAL);
        runService();
        assertFalse(files.exists());
        assertNull(DatabaseHelper.getInstance().getCatalog("velrotordaily", 1002));
        assertNotNull(DatabaseHelper.getInstance().getCatalog("velrotordaily", 1001));
        assertEquals(LibraryActivity.StateOfLibrary.NORMAL, activity.getLibraryState());
    }

    @Test
    public void theLockKeepsAnIssueFromAutoDelete() throws Exception {
        ReaderPreferenceUtilities.putString("auto_delete", "7");
        download("velrotordaily", 1001, 10);
        download("velrotordaily", 1002, 10);
        download("velrotorweekly", 2001, 2);
        LibraryActivity activity = openLibrary();
        final RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        // The first row is the newest daily issue, 1002, which the final checks show is the one
        // kept.
        final View lock = list.getChildAt(0).findViewById(R.id.library_auto_delete_prevention);
        assertEquals(View.VISIBLE, lock.getVisibility());
        String locked = text(list.getChildAt(0), R.id.library_item_date);
        lock.performClick();
        // Tapping the lock stars the issue; the wait ends when exactly one row has star = 1.
        waitFor(() -> DatabaseHelper.getInstance().getCatalogs(null, null, "star = 1").size() == 1);

        // With the setting at "0" a direct AutoDelete run removes nothing: all three issues
        // remain.
        ReaderPreferenceUtilities.putString("auto_delete", "0");
        new AutoDelete().run();
        assertEquals(3, DatabaseHelper.getInstance().getCatalogs(null, null, null).size());

        // The setting is back to 7 and stale service intents are drained before the restart, so
        // the service started by startApp is the one runService picks up.
        ReaderPreferenceUtilities.putString("auto_delete", "7");
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) ;
        startApp();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        runService();
        // Two issues remain: the weekly one, 2 days old and under the limit, and the starred daily
        // one; only the unstarred 10-day-old issue is removed.
        assertEquals(2, DatabaseHelper.getInstance().getCatalogs(null, null, null).size());
        assertNotNull(DatabaseHelper.getInstance().getCatalog("velrotorweekly", 2001));
        assertEquals("11 Dec 2026", locked);
        assertNotNull(DatabaseHelper.getInstance().getCatalog("velrotordaily", 1002));
        assertNull(DatabaseHelper.getInstance().getCatalog("velrotordaily", 1001));
    }

    /** The app's start, as when its process is launched again. */
    static void startApp() {
        ((com.velrotor.reader.Application) RuntimeEnvironment.getApplication()).onCreate();
    }

    @Test
    public void withDeletionOffManyKeptIssuesBringTheSuggestionAtStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int count = app.getResources().getInteger(R.integer.auto_delete_suggestion_message_catalog_count);
        DatabaseHelper db = DatabaseHelper.getInstance();
        // The loop runs from 0 to count inclusive, so a threshold of 20 gives 21 rows with catalog
        // numbers 3000 to 3020.
        for (int i = 0; i <= count; i++) {
            db.insert(new Catalog(-1, "velrotordaily", "2026-11-01", 3000 + i, 3, 1, 0, 1434, 1024, "Velrotor Daily", "daily", false, false, "", null));
        }
        startApp();
        waitFor(() -> ReaderPreferenceUtilities.getBoolean("auto_delete_suggestion_display_message", false));
        // Turning off the first-start region picker keeps that screen from opening with the kiosk.
        ReaderPreferenceUtilities.putBoolean("com.velrotor.areader.show.region.picker.first.start", false);
        Robolectric.buildActivity(KioskActivity.class).setup();
        // The start's pull notification may show its own dialog before or after the suggestion.
        String name = app.getString(R.string.defaultPublicationsTerm);
        // The expected message is the warning string formatted with the threshold and the
        // publications term twice.
        String suggestion = app.getString(R.string.warning_on_number_of_downloads, count, name, name);
        waitFor(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof android.app.AlertDialog
                && suggestion.equals(String.valueOf(shadowOf((android.app.AlertDialog) d).getMessage()))));
        // The suggestion only informs: all count + 1 inserted catalogs are still there.
        assertEquals(count + 1, db.getCatalogs(null, null, null).size());
    }

    @Test
    @Config(qualifiers = "h2000dp")
    public void searchListsMatchingArticlesUnderAHeaderPerIssue() throws Exception {
        download("velrotordaily", 1001, 0);
        download("velrotordaily", 1002, 0);
        download("velrotorweekly", 2001, 0);
        LibraryActivity activity = openLibrary();
        SearchView search = activity.findViewById(R.id.search_button_library);
        assertEquals(View.VISIBLE, search.getVisibility());
        search.setIconified(false);
        ShadowLooper.idleMainLooper();
        // A two-letter query runs no search: no hits and no progress bar.
        search.setQuery("ha", false);
        ShadowLooper.idleMainLooper();
        final RecyclerView hits = activity.findViewById(R.id.library_search_recycler_view);
        assertEquals(0, hits.getAdapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.library_progress_bar).getVisibility());

        search.setQuery("harbour", false);
        waitFor(() -> hits.getChildCount() == 6);
        StickyRecyclerHeadersAdapter adapter = (StickyRecyclerHeadersAdapter) hits.getAdapter();
        Rect offsets = new Rect();
        int headers = 0;
        for (int i = 0; i < hits.getChildCount(); i++) {
            // The sticky header decoration gives a top offset only to the first hit of each issue,
            // so the loop checks an offset exactly where the header id changes from the previous
            // hit; three issues give three headers.
            hits.getItemDecorationAt(0).getItemOffsets(offsets, hits.getChildAt(i), hits, null);
            boolean startsIssue = i == 0 || adapter.getHeaderId(i) != adapter.getHeaderId(i - 1);
            assertEquals(startsIssue, offsets.top > 0);
            headers += startsIssue ? 1 : 0;
        }
        assertEquals(3, headers);
        // A header is built and bound on its own for position 0 to read the text shown above the
        // first issue's hits.
        RecyclerView.ViewHolder header = adapter.createHeaderViewHolder(hits);
        adapter.bindHeaderViewHolder(header, 0);
        assertEquals("Velrotor Daily - 11 Dec 2026", text(header.itemView, R.id.library_search_heder_text_view));
        assertEquals("Snow ploughs ready for first frost", text(hits.getChildAt(0), R.id.library_search_headline));

        // Typing a new query starts a search and Back is pressed at once; the private searchTask
        // is read by reflection and awaited so the test ends with no task running, and the list is
        // shown again.
        search.setQuery("frost", false);
        activity.onBackPressed();
        final AsyncTask<?, ?, ?> running = ReflectionHelpers.getField(activity, "searchTask");
        waitFor(() -> running.getStatus() == AsyncTask.Status.FINISHED);
        assertTrue(activity.findViewById(R.id.library_recycler_view).isShown());
    }

    @Test
    public void anIssueOpensTheReaderAndAHitOpensTheArticle() throws Exception {
        download("velrotordaily", 1002, 0);
        LibraryActivity activity = openLibrary();
        RecyclerView list = activity.findViewById(R.id.library_recycler_view);
        list.getChildAt(0).findViewById(R.id.front_page_image).performClick();
        // peek leaves the intent queued so the next line can take it.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent reader = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.velrotor.reader.SpreadActivity", reader.getComponent().getClassName());
        assertEquals(1002, ((Catalog) reader.getSerializableExtra("com.velrotor.reader.catalog")).getCatalog());

        SearchView search = activity.findViewById(R.id.search_button_library);
        search.setIconified(false);
        ShadowLooper.idleMainLooper();
        search.setQuery("rowing", false);
        final RecyclerView hits = activity.findViewById(R.id.library_search_recycler_view);
        waitFor(() -> hits.getChildCount() == 1);
        hits.getChildAt(0).findViewById(R.id.library_search_card).performClick();
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.velrotor.reader.DynamicArticleActivity", article.getComponent().getClassName());
        assertEquals(1002, article.getIntExtra("extra_catalog_id", 0));
        assertFalse(article.getStringExtra("extra_article_ref").isEmpty());
    }
}
