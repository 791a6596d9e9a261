/*
 * Covers push registration and tracking under Robolectric with the local content server, which
 * records each push registration by its token. refreshToken() sets the Firebase token and calls
 * the listener service's refresh hook. After that, the app sends its titles to the server and
 * stores the registration id. The second push test shows that registration is refused while the
 * push preference is off. The tracking test stores an issue parsed from the server data, opens the
 * reader on it, and checks that publication and page events were added to the list read by
 * events().
 */
package com.velrotor.reader.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;

import com.google.android.gms.d.d_2;
import com.google.firebase.iid.FirebaseInstanceId;
import com.velrotor.reader.Application;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.Start;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.parsers.CatalogXmlParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.receivers.CloudMessagingUtilities;
import com.velrotor.reader.receivers.FCMInstanceIDListenerService;
import com.velrotor.stubserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** The app's start; push token refresh registers the titles; the reader's page and issue views reach the tracker. */
@RunWith(RobolectricTestRunner.class)
public class PushAndTrackingTest {
    private ContentServer server;

    @Before
    public void start() throws Exception {
        Fresh.statics();
        server = Start.startServerAndPointApp(new File("stubs/server/data"));
    }

    @After
    public void stop() {
        // Clears the token a test set, so it does not carry into the next test.
        FirebaseInstanceId.setToken(null);
        server.stop();
    }

    private void refreshToken(String token) {
        FirebaseInstanceId.setToken(token);
        // The service is only created, never started, and its refresh hook is called directly.
        Robolectric.buildService(FCMInstanceIDListenerService.class).create().get().onTokenRefresh();
    }

    @Test
    public void pushTokenRefreshRegistersTheTitles() throws Exception {
        refreshToken("token-2");
        SettingsTest.waitFor(() -> server.pushRegistrations().containsKey("token-2"));
        // The registration lists each title with its kind, separated by commas.
        assertEquals("velrotordaily/daily,velrotorweekly/weekly", server.pushRegistrations().get("token-2"));
        // The stored id is awaited on its own, since it need not be set at the moment the server
        // records the registration.
        SettingsTest.waitFor(() -> "token-2".equals(CloudMessagingUtilities.getRegistrationId()));
        NotificationManager notifications = (NotificationManager) Application.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull("the app's start made the push channel", notifications.getNotificationChannel("push_notification_channel"));
        ShortcutManager shortcuts = Application.getAppContext().getSystemService(ShortcutManager.class);
        assertEquals(2, shortcuts.getDynamicShortcuts().size());
    }

    @Test
    public void withPushSwitchedOffNothingIsRegistered() throws Exception {
        ReaderPreferenceUtilities.putBoolean("com.velrotor.reader.google_cloud_messaging_enabled", false);
        // register returns false, and the server's map is still empty right after the call.
        assertFalse(CloudMessagingUtilities.register("token-3"));
        assertTrue(server.pushRegistrations().isEmpty());
    }

    private static List<String> events() {
        List<String> events = new ArrayList<>();
        // Collects the event entry of each map returned by getPushes(), turning a missing entry
        // into the string null.
        for (Map<String, Object> push : d_2.a(Application.getAppContext()).a().getPushes()) {
            events.add(String.valueOf(push.get("event")));
        }
        return events;
    }

    @Test
    public void pageAndIssueViewsReachTheTracker() throws Exception {
        CatalogXmlParser parser = new CatalogXmlParser();
        // The issue is parsed from the server data, inserted, read back from the database, and
        // saved with its articles, sections, categories, enrichments and hit zones before the
        // reader opens it.
        parser.parse(new FileInputStream("stubs/server/data/issues/velrotordaily/1001/content.xml"));
        DatabaseHelper db = DatabaseHelper.getInstance();
        db.insert(parser.getCatalog());
        Catalog catalog = db.getCatalog("velrotordaily", 1001);
        db.saveCatalogContent(catalog, parser.getArticles(), parser.getSections(), parser.getCategories(),
                parser.getEnrichments(), parser.getHitZones());
        // Counts the existing events first, so only those added by opening the reader are checked.
        int before = events().size();

        Robolectric.buildActivity(SpreadActivity.class, new Intent(Application.getAppContext(), SpreadActivity.class)
                .putExtra(SpreadActivity.EXTRA_CATALOG, catalog).putExtra(SpreadActivity.EXTRA_PAGE, 1)).setup();
        // Ten idle rounds each advance the looper clock by 500 ms, 5 s in all, so tasks the reader
        // posts with a delay get to run.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        }
        // Both the publication event and the page event must appear among the new events, in any
        // order.
        SettingsTest.waitFor(() -> events().subList(before, events().size()).containsAll(Arrays.asList("vl_event_publication", "vl_event_page")));
    }
}
