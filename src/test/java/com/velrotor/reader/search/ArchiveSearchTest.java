/*
 * Drives the archive search screen under Robolectric against a local content server started from
 * the server data folder. It checks the hit list, paging, the date filter, the minimum query
 * length and what tapping a hit opens. Each test starts from cleared app singletons and a freshly
 * built activity. search() types a word and waits until the activity installs a new adapter with
 * laid-out rows, so later assertions read rendered rows. tapFirstHit() clicks the first card,
 * accepts any dialog that shows, and returns the activity start that follows; the last three tests
 * check whether that start is the reader or the sign-in screen.
 */
package com.velrotor.reader.search;

import static com.velrotor.reader.library.LibraryTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.Start;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.library.LibraryTest;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.network.OkHttpFactory;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.stubserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Archive search against the content-server stand-in (10 hits a page). */
@RunWith(RobolectricTestRunner.class)
public class ArchiveSearchTest {
    private ContentServer server;
    private ArchiveSearchActivity activity;
    /**
     * The hit list; search() and every assertion on rows go through its adapter and laid-out
     * children.
     */
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        // Clears the cached database, storage and preference instances so no object built for a
        // previous test's application is reused here.
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        ReflectionHelpers.setStaticField(Storage.class, "instance", null);
        ReflectionHelpers.setStaticField(ReaderPreferenceUtilities.class, "sp", null);
        server = Start.startServerAndPointApp(new File("stubs/server/data"));
        activity = Robolectric.buildActivity(ArchiveSearchActivity.class).setup().get();
        list = activity.findViewById(R.id.archive_recycler_view);
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so each one is stopped here.
        server.stop();
    }

    private void search(String word) throws Exception {
        // The adapter is captured first because the wait below only ends once a different adapter
        // is installed, so a list left over from an earlier search cannot satisfy it.
        final RecyclerView.Adapter before = list.getAdapter();
        ((SearchView) activity.findViewById(R.id.archive_search_view)).setQuery(word, false);
        // A word with no hits would never reach a child count above zero, so only words known to
        // have hits are passed in.
        waitFor(() -> list.getAdapter() != before && list.getChildCount() > 0);
    }

    private String text(View row, int id) {
        // Reads a field of a laid-out row by its view id.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void aWordListsItsHitsWithHeadlineSnippetPageDateAndCount() throws Exception {
        search("harbour");
        assertEquals(6, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        assertEquals("Snow ploughs ready for first frost", text(first, R.id.archive_search_title));
        // The date line joins the page number and the issue date of the hit.
        assertEquals("Page 1, 11 Dec 2026", text(first, R.id.archive_search_date));
        assertTrue(text(first, R.id.archive_search_snippet_text).contains("the harbour bridge are cleared first"));
        // The hit count is also announced in a snackbar, looked up by the design library's
        // snackbar_text id.
        assertEquals("6 results", ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
    }

    @Test
    public void scrollingLoadsTheNextPageUntilTheEnd() throws Exception {
        // A common word fills the first page of 10 and has 15 hits in all, so one further page of
        // 5 is expected.
        search("the");
        assertEquals(10, list.getAdapter().getItemCount());
        // Scrolls at most 20 times and stops once the second page has arrived, so a slow load does
        // not fail the test on the first scroll.
        for (int i = 0; i < 20 && list.getAdapter().getItemCount() != 15; i++) {
            list.scrollBy(0, 5000);
            waitFor(() -> true);
        }
        assertEquals(15, list.getAdapter().getItemCount());
        // One more scroll past the end must load nothing and must leave no row of view type 1
        // behind.
        list.scrollBy(0, 5000);
        waitFor(() -> true);
        assertEquals(15, list.getAdapter().getItemCount());
        assertEquals(RecyclerView.NO_POSITION, findLoadingRow());
    }

    /**
     * Returns the first adapter position whose view type is 1, or NO_POSITION when there is none.
     */
    private int findLoadingRow() {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 1) return i;
        }
        return RecyclerView.NO_POSITION;
    }

    @Test
    public void aDateRangeNarrowsTheHits() throws Exception {
        activity.findViewById(R.id.archive_search_calendar_button).performClick();
        final View popup = activity.findViewById(R.id.archive_search_hidden_layout);
        // The date fields sit in a hidden layout, so the test waits until the calendar button has
        // made it visible before tapping them.
        waitFor(() -> popup.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.archive_date_from).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 11 shows up as 12 in the field text checked
        // below.
        picker.updateDate(2026, 11, 11);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the dialog's callback, which writes the chosen date into the from field.
        ShadowLooper.idleMainLooper();
        assertEquals("2026-12-11", ((TextView) activity.findViewById(R.id.archive_date_from)).getText().toString());
        search("harbour");
        // With the from date set, the same word drops from 6 hits to 3.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void aQueryOfFewerThanThreeLettersSendsNoRequest() throws Exception {
        // OkHttp's cache counts every request made through the client, so an unchanged count shows
        // that nothing was sent.
        int requests = OkHttpFactory.INSTANCE.getClient().cache().requestCount();
        ((SearchView) activity.findViewById(R.id.archive_search_view)).setQuery("ha", false);
        // Gives any delayed search time to run before the count is read again.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertEquals(requests, OkHttpFactory.INSTANCE.getClient().cache().requestCount());
        // No search ran, so the list never received an adapter.
        assertNull(list.getAdapter());
    }

    private ShadowActivity.IntentForResult tapFirstHit() throws Exception {
        while (shadowOf(activity).getNextStartedActivity() != null) ;
        list.getChildAt(0).findViewById(R.id.archive_search_cardview).performClick();
        waitFor(() -> {
            // Any AlertDialog that shows while waiting is accepted with its positive button, so a
            // confirmation step does not stall the tap; the wait ends once an activity start is
            // queued.
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
                ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            }
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        // Returns the start together with its request code, which the sign-in test checks.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void aHitOfADownloadedIssueOpensTheReaderAtItsPage() throws Exception {
        User.saveCredentials("ada@velrotor.example", "harbour7");
        // Downloads issue 1002 beforehand, so the hit's issue is already on the device.
        LibraryTest.download("velrotordaily", 1002, 0);
        search("rowing");
        Intent reader = tapFirstHit().intent;
        assertEquals(SpreadActivity.class.getName(), reader.getComponent().getClassName());
        // The reader opens on page 3, the page the hit points to.
        assertEquals(3, reader.getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 0));
        assertEquals(1002, ((Catalog) reader.getSerializableExtra("com.velrotor.reader.catalog")).getCatalog());
    }

    @Test
    public void aHitOfAnIssueNotOnTheDeviceIsAuthenticatedAndDownloadedFirst() throws Exception {
        User.saveCredentials("ada@velrotor.example", "harbour7");
        search("rowing");
        Intent reader = tapFirstHit().intent;
        assertEquals(SpreadActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals(3, reader.getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 0));
        // Nothing was downloaded beforehand, so a download record for issue 1002 shows that the
        // tap fetched the issue before opening it.
        assertNotNull(new DownloadManager().getDownloadInfo("velrotordaily", 1002));
    }

    @Test
    public void aRefusedUserIsAskedToSignIn() throws Exception {
        User.saveCredentials("cleo@velrotor.example", "canal9");
        search("rowing");
        ShadowActivity.IntentForResult signIn = tapFirstHit();
        assertEquals(LoginBuyActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // The sign-in screen is started for a result and still carries the hit's page 3.
        assertEquals(9001, signIn.requestCode);
        assertEquals(3, signIn.intent.getIntExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", 0));
        // No catalog is stored, because nothing was downloaded for the refused user.
        assertNull(DatabaseHelper.getInstance().getCatalog("velrotordaily", 1002));
    }
}
