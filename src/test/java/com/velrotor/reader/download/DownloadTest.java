package com.velrotor.reader.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.model.network.DownloadJobService;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.model.network.DownloadService;
import com.velrotor.reader.ui.KioskActivity;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.utilities.AppConfig;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.storage.InternalStorage;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.stubserver.ContentServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Downloading an issue from the content-server stand-in into the database and Storage. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private Application app;
    private ContentServer server;
    /**
     * Every PAGE_DOWNLOADED and DOWNLOAD_STATUS intent received during one test, in arrival order;
     * the receiver registered in setUp fills it and broadcasts(String) filters it by action.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Clearing the cached static instances makes the database, Storage and preferences be
        // built again for this test's application, so rows, files or settings from an earlier test
        // cannot leak in; this must happen before anything below touches them.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(Storage.class, "instance", null);
        ReflectionHelpers.setStaticField(ReaderPreferenceUtilities.class, "sp", null);
        startServer(new File("stubs/server/data"));
        User.saveCredentials("ada@velrotor.example", "harbour7");
        // Intents are copied into the list on the main looper, so they appear only after the
        // looper is idled, as the polling helpers do.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(DownloadService.PAGE_DOWNLOADED);
        filter.addAction(DownloadService.DOWNLOAD_STATUS);
        // Registered with LocalBroadcastManager, so it sees only broadcasts the app sends through
        // that manager, not system-wide ones.
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // Stops whichever server is current; startServer may have replaced the one setUp started.
        server.stop();
    }

    /** Serves the data folder and points the app's URL settings at it. */
    void startServer(File data) throws Exception {
        if (server != null) server.stop();
        server = ContentServer.start(data);
        FileUtils.writeStringToFile(new InternalStorage().getFile(app.getString(R.string.app_config_file)), server.configJson(), "UTF-8");
        AppConfig.reload();
    }

    /** A copy of the stand-in's data folder that a test may change. */
    File copyData() throws Exception {
        // The copy lives in the app's cache directory, so tests can delete or edit files without
        // touching the checked-in stub data under stubs/server/data.
        File data = new File(app.getCacheDir(), "server-data");
        FileUtils.copyDirectory(new File("stubs/server/data"), data);
        return data;
    }

    static Provisional issue(String customer, int catalog) throws Exception {
        // Fetches the Provisional for a customer and catalog number; openIssue and the pause test
        // start their downloads from it.
        return Provisional.fetchItem(customer, catalog);
    }

    /** Runs the DownloadService the app started until no download of the table is running or pending. */
    public void runService() throws Exception {
        // Only works after the app has asked for the service; startService asserts that a start
        // intent exists.
        awaitIdle(startService());
    }

    /** Creates the DownloadService the app asked for (its last start) and delivers the start. */
    DownloadService startService() {
        Intent started = null;
        // Draining the started-service queue keeps only the last intent, and leaves nothing stale
        // for the next call. For example, if two starts were queued, the loop ends holding the
        // second one.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) started = next;
        assertNotNull("DownloadService started", started);
        assertEquals(DownloadService.class.getName(), started.getComponent().getClassName());
        DownloadService service = Robolectric.buildService(DownloadService.class, started).create().get();
        // Registers this instance's binder, so a bindService call for the DownloadService
        // component reaches the service under test.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), service.onBind(started));
        // Flags 0 and start id 1 deliver the start the way the system would right after create;
        // the service's later stopSelf is what awaitIdle watches for.
        service.onStartCommand(started, 0, 1);
        return service;
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls at most 300 rounds of 50 ms, about 15 seconds. The final check calls the condition
        // once more, so a condition that becomes true in the last round still passes.
        for (int i = 0; i < 300 && !done.call(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("timed out", done.call());
    }

    void awaitIdle(DownloadService service) throws Exception {
        for (int i = 0; i < 300; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            // Both must hold: the service has stopped itself, and the download table has no
            // running or pending entry. Either one alone can happen between two queued downloads.
            if (shadowOf(service).isStoppedBySelf() && !new DownloadManager().hasActiveDownloads()) {
                // One more round lets broadcasts and callbacks posted during the last download
                // reach the main looper before the test asserts on them.
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("download did not finish");
    }

    static File pageFile(Catalog catalog, int name, int page) {
        // Builds the local path from the catalog's paper URL followed by the string resource
        // formatted with the page number. For example, R.string.local_no_text_page with page 3
        // gives that resource's page-3 name under the issue's folder.
        return Storage.getStorage().getFile(catalog.getPaperUrl() + RuntimeEnvironment.getApplication().getString(name, page));
    }

    static DownloadInfo download(Catalog catalog) {
        // Returns null once the download record has been removed, which the deletion check relies
        // on.
        return new DownloadManager().getDownloadInfo(catalog.getCustomer(), catalog.getCatalog());
    }

    List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) if (intent.getAction().equals(action)) found.add(intent);
        return found;
    }

    /** What a tapped kiosk cover calls: the issue is authenticated and downloaded, then the next screen starts. */
    Intent openIssue(Provisional provisional) throws Exception {
        // A bare BaseActivity is enough to call downloadCatalog. The null, false and 0 arguments
        // are the ones passed for a plain cover tap here, and the next started screen shows where
        // authentication led.
        BaseActivity activity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        activity.downloadCatalog(provisional, null, false, 0);
        return nextScreen(activity);
    }

    static Intent nextScreen(Activity activity) throws Exception {
        // Polls up to 300 times at 50 ms for the activity the given one started; the first intent
        // found is returned.
        for (int i = 0; i < 300; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
        }
        throw new AssertionError("no screen started");
    }

    /** The app started from its launcher, the kiosk, and the first cover (the newest issue) tapped. */
    public Intent tapFirstCover() throws Exception {
        // Turns off the first-start region picker, so the kiosk opens straight onto its covers.
        ReaderPreferenceUtilities.putBoolean("com.velrotor.areader.show.region.picker.first.start", false);
        final KioskActivity kiosk = Robolectric.buildActivity(KioskActivity.class).setup().get();
        final List<View> covers = new ArrayList<>();
        // The covers list is refilled each round until at least one visible cover image exists;
        // its first entry is then the first visible cover.
        waitFor(() -> !find(kiosk.getWindow().getDecorView(), R.id.front_page_image, covers).isEmpty());
        // performClick returns true only when a click listener handled the tap, so a cover without
        // a listener fails here.
        assertTrue(covers.get(0).performClick());
        return nextScreen(kiosk);
    }

    static List<View> find(View view, int id, List<View> found) {
        // isShown requires the view and all its ancestors to be visible, so covers on hidden pages
        // are skipped.
        if (view.getId() == id && view.isShown()) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), id, found);
        }
        return found;
    }

    @Test
    public void entitledUserDownloadsTheWholeIssue() throws Exception {
        Intent reader = tapFirstCover();
        assertEquals("com.velrotor.reader.SpreadActivity", reader.getComponent().getClassName());
        // The tap only asks for the service; nothing is downloaded until runService creates it and
        // delivers the start.
        runService();

        DatabaseHelper db = DatabaseHelper.getInstance();
        Catalog catalog = db.getCatalog("velrotordaily", 1002);
        assertFalse(db.getArticles(catalog, null).isEmpty());
        // Each page must leave three non-empty files: the picture without text, the vector version
        // and the thumbnail.
        for (int page = 1; page <= catalog.getPages(); page++) {
            assertTrue(pageFile(catalog, R.string.local_no_text_page, page).length() > 0);
            assertTrue(pageFile(catalog, R.string.local_vector_format, page).length() > 0);
            assertTrue(pageFile(catalog, R.string.local_thumbnail_page, page).length() > 0);
        }
        assertTrue(catalog.isFullyDownloaded());
        assertEquals(DownloadInfo.STATUS_SUCCESS, download(catalog).status);

        List<Intent> pages = broadcasts(DownloadService.PAGE_DOWNLOADED);
        // One PAGE_DOWNLOADED per page, and the last one reports the full count both as downloaded
        // and as total.
        assertEquals(catalog.getPages(), pages.size());
        Intent last = pages.get(pages.size() - 1);
        assertEquals(catalog.getPages(), last.getIntExtra("pages_downloaded", 0));
        assertEquals(catalog.getPages(), last.getIntExtra("pages_total", 0));
        List<Intent> status = broadcasts(DownloadService.DOWNLOAD_STATUS);
        // The first status broadcast announces the run and the last announces completion; the
        // false default makes an absent extra fail.
        assertTrue(status.get(0).getBooleanExtra("download_running", false));
        assertTrue(status.get(status.size() - 1).getBooleanExtra("download_complete", false));

        // Deleted from the library: the service removes the issue, its files and its download.
        assertTrue(new DownloadManager().deleteCatalog(catalog));
        runService();
        assertNull(db.getCatalog("velrotordaily", 1002));
        assertNull(download(catalog));
        assertFalse(pageFile(catalog, R.string.local_no_text_page, 1).exists());
    }

    @Test
    public void theLatestPublicationShortcutOpensTheNewestIssue() throws Exception {
        // The launcher's first dynamic shortcut must be the one that opens the latest publication.
        ShortcutInfo latest = app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0);
        assertEquals("open_publication", latest.getId());
        // Resolving the shortcut's intent proves it lands on the kiosk; the copy below adds the
        // explicit class so Robolectric can build the activity from it.
        ResolveInfo kiosk = app.getPackageManager().resolveActivity(latest.getIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        assertEquals(KioskActivity.class.getName(), kiosk.activityInfo.name);
        ReaderPreferenceUtilities.putBoolean("com.velrotor.areader.show.region.picker.first.start", false);
        Intent launch = new Intent(latest.getIntent()).setClassName(app, kiosk.activityInfo.name);

        User.logout();
        // Logged out, launching through the shortcut leads to the login and purchase screen
        // instead of the reader.
        Intent login = nextScreen(Robolectric.buildActivity(KioskActivity.class, launch).setup().get());
        assertEquals("com.velrotor.reader.ui.LoginBuyActivity", login.getComponent().getClassName());

        User.saveCredentials("ada@velrotor.example", "harbour7");
        Intent reader = nextScreen(Robolectric.buildActivity(KioskActivity.class, launch).setup().get());
        assertEquals("com.velrotor.reader.SpreadActivity", reader.getComponent().getClassName());
        // Logged in, the reader opens on catalog 1002, the newest issue in the stub data.
        assertEquals(1002, ((Catalog) reader.getSerializableExtra("com.velrotor.reader.catalog")).getCatalog());
    }

    @Test
    public void pausedFromTheLibraryCardAndResumed() throws Exception {
        final Provisional provisional = issue("velrotordaily", 1001);
        // Opening the issue creates the catalog and download rows the rest of the test edits; the
        // service start it requests is delivered later by startService.
        openIssue(provisional);
        // The reader asks for page 3 first; its picture is held at a gate while the user pauses.
        new DownloadManager().setPrioritizedPage(provisional, 3);
        final CountDownLatch inFlight = new CountDownLatch(1);
        final CountDownLatch paused = new CountDownLatch(1);
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.createContext("/", exchange -> {
            try {
                if (exchange.getRequestURI().getPath().endsWith("/page/3.jpg")) {
                    inFlight.countDown();
                    paused.await(15, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            byte[] body = IOUtils.toByteArray(new URL(server.baseUrl() + exchange.getRequestURI()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        gate.start();
        DatabaseHelper db = DatabaseHelper.getInstance();
        final Catalog catalog = db.getCatalog("velrotordaily", 1001);
        android.content.ContentValues values = new android.content.ContentValues();
        // Points the download's backdrop URL at the gate, so the page pictures for this download
        // are requested through it.
        values.put("backdrop_url", download(catalog).backdropUrl.replace(server.baseUrl(), "http://127.0.0.1:" + gate.getAddress().getPort()));
        db.updateDownload(download(catalog).id, values, null);

        DownloadService service = startService();
        // The page-3 request has reached the gate, so the download is in flight before the pause
        // is clicked.
        assertTrue(inFlight.await(15, TimeUnit.SECONDS));
        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        final RecyclerView list = library.findViewById(R.id.library_recycler_view);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.library_toggle_download_status).performClick();
        // The click only sets the control field to paused; the service notices it while page 3 is
        // still held.
        waitFor(() -> download(catalog).control == DownloadInfo.CONTROL_PAUSED);
        // Releasing the gate lets page 3 finish, so exactly that page is stored and pages 1, 2 and
        // 4 are never fetched.
        paused.countDown();
        awaitIdle(service);
        assertEquals(DownloadInfo.STATUS_PAUSED, download(catalog).status);
        assertTrue(pageFile(catalog, R.string.local_no_text_page, 3).length() > 0);
        for (int page : new int[] {1, 2, 4}) assertFalse(pageFile(catalog, R.string.local_no_text_page, page).exists());
        List<Intent> status = broadcasts(DownloadService.DOWNLOAD_STATUS);
        // The last status broadcast must report the download as not running; the true default
        // makes an absent extra fail.
        assertFalse(status.get(status.size() - 1).getBooleanExtra("download_running", true));

        // A second click on the same card resumes: the download goes back to pending and the app
        // asks for the service again.
        list.getChildAt(0).findViewById(R.id.library_toggle_download_status).performClick();
        waitFor(() -> download(catalog).status == DownloadInfo.STATUS_PENDING);
        runService();
        // The gate is stopped only after the resumed run, because the remaining pages are still
        // fetched through it.
        gate.stop(0);
        assertEquals(DownloadInfo.STATUS_SUCCESS, download(catalog).status);
        assertTrue(catalog.isFullyDownloaded());
    }

    @Test
    public void issueTheUserIsNotEntitledToIsRefusedAndNothingStored() throws Exception {
        // This account is not entitled to the newest issue, so the tap must go to the login and
        // purchase screen.
        User.saveCredentials("cleo@velrotor.example", "canal9");
        Intent login = tapFirstCover();
        assertEquals("com.velrotor.reader.ui.LoginBuyActivity", login.getComponent().getClassName());

        assertNull(DatabaseHelper.getInstance().getCatalog("velrotordaily", 1002));
        assertNull(new DownloadManager().getDownloadInfo("velrotordaily", 1002));
        // Drains every started service and checks that none is the DownloadService.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            assertFalse(started.getComponent().getClassName().equals(DownloadService.class.getName()));
        }
        assertFalse(Storage.getStorage().getFile(app.getString(R.string.local_url_paper, "velrotordaily", 1002)).exists());
    }

    @Test
    public void pageMissingOnTheServerFailsOnlyThatPage() throws Exception {
        File data = copyData();
        assertTrue(new File(data, "issues/velrotordaily/1001/page_2.jpg").delete());
        startServer(data);

        openIssue(issue("velrotordaily", 1001));
        runService();

        Catalog catalog = DatabaseHelper.getInstance().getCatalog("velrotordaily", 1001);
        assertFalse(pageFile(catalog, R.string.local_no_text_page, 2).exists());
        for (int page : new int[] {1, 3, 4}) {
            assertTrue(pageFile(catalog, R.string.local_no_text_page, page).length() > 0);
            assertTrue(pageFile(catalog, R.string.local_vector_format, page).length() > 0);
        }
        DownloadInfo info = download(catalog);
        // The download's status takes the failing page's HTTP code, 404, and exactly one page is
        // counted as failed.
        assertEquals(404, info.status);
        assertEquals(1, info.numFailed);
        int failed = 0;
        // Counts page broadcasts reporting failure; the true default keeps intents without the
        // extra from counting.
        for (Intent intent : broadcasts(DownloadService.PAGE_DOWNLOADED)) if (!intent.getBooleanExtra("success", true)) failed++;
        assertEquals(1, failed);
        List<Intent> status = broadcasts(DownloadService.DOWNLOAD_STATUS);
        // The last status must not claim completion; the true default makes an absent extra fail.
        assertFalse(status.get(status.size() - 1).getBooleanExtra("download_complete", true));
    }

    @Test
    public void automaticDownloadFetchesTheNewestIssueWhenEnabled() throws Exception {
        // The publisher has put out tomorrow's issue; the download window is the night before.
        File data = copyData();
        File xml = new File(data, "issues/velrotordaily/1002/content.xml");
        // Current time plus 86,400,000 ms, one day, formatted as yyyy-MM-dd; replaceFirst changes
        // only the first published element of issue 1002's content.
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 86400000L));
        FileUtils.writeStringToFile(xml, FileUtils.readFileToString(xml, "UTF-8")
                .replaceFirst("<published>[^<]*</published>", "<published>" + tomorrow + "</published>"), "UTF-8");
        startServer(data);
        // Outside the night window the hourly job gives up unless the frenzy setting is on.
        JSONObject config = new JSONObject(server.configJson());
        // The setting is added to the config's settings object and written back as the app's
        // config file, then reloaded like startServer does.
        config.getJSONObject("settings").put("auto_download_frenzy", true);
        FileUtils.writeStringToFile(new InternalStorage().getFile(app.getString(R.string.app_config_file)), config.toString(), "UTF-8");
        AppConfig.reload();

        // What the settings screen does when automatic download is switched on
        ReaderPreferenceUtilities.putBoolean("com.velrotor.reader.use_auto_download", true);
        DownloadJobService.Companion.scheduleAutoDownloadJob(app);
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Scheduling creates job 0, the hourly check.
        assertNotNull(scheduler.getPendingJob(0));

        DownloadJobService jobs = Robolectric.setupService(DownloadJobService.class);
        // Job 0 returns false, so the system treats it as finished; before returning it schedules
        // job 1, as the next check shows.
        assertFalse(jobs.onStartJob(jobParameters(0)));
        assertNotNull(scheduler.getPendingJob(1));
        // Job 1 returns true, so its work goes on in the background. The loop waits up to 200
        // rounds of 50 ms, 10 seconds, for it to remove itself.
        assertTrue(jobs.onStartJob(jobParameters(1)));
        for (int i = 0; i < 200 && scheduler.getPendingJob(1) != null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertNull("period job ends once the download is started", scheduler.getPendingJob(1));
        runService();

        Catalog catalog = DatabaseHelper.getInstance().getCatalog("velrotordaily", 1002);
        assertTrue(catalog.isFullyDownloaded());
        assertTrue(download(catalog).autoDownload);
        assertEquals(DownloadInfo.STATUS_SUCCESS, download(catalog).status);
        List<Notification> notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification is posted, on the auto-download channel.
        assertEquals(1, notifications.size());
        assertEquals("auto_download_channel", notifications.get(0).getChannelId());

        // Switched off, no job is left.
        DownloadJobService.Companion.cancelAutoDownloadJob(app);
        // Cancelling removes every pending job, both the hourly one and any period job.
        assertTrue(scheduler.getAllPendingJobs().isEmpty());
    }

    /** The parameters the system hands a job when it runs (its constructor is hidden). */
    static JobParameters jobParameters(int jobId) throws Exception {
        Constructor<?> constructor = null;
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            // Picks the declared constructor with the most parameters; when two have the same
            // count, the first one found is kept.
            if (constructor == null || c.getParameterCount() > constructor.getParameterCount()) constructor = c;
        }
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        // Primitive parameters get their default value, read from a fresh one-element array (0,
        // false, 0.0); reference parameters get null.
        for (int i = 0; i < args.length; i++) args[i] = types[i].isPrimitive() ? Array.get(Array.newInstance(types[i], 1), 0) : null;
        constructor.setAccessible(true);
        JobParameters params = (JobParameters) constructor.newInstance(args);
        // Only the job id matters to the tests, and it is set directly on the field by reflection.
        ReflectionHelpers.setField(params, "jobId", jobId);
        return params;
    }
}
