/*
 * Drives the page reader activity under Robolectric with native graphics, against a four-page
 * issue. Before each test, storeIssue parses that issue from inline XML, stores it in the database
 * and writes a JPEG background and a vector file for every page. Tests open the activity through
 * open(), which adds the stored catalog as an extra. They then block in waitForSpread until the
 * current page fragment's view holds a TransitionDrawable and a positive zone scale. Pixel checks
 * go through count(), which sorts sampled pixels into near-black or near the paper colour. Taps
 * turn page coordinates into view coordinates with onScreen(), so they follow the view's current
 * scale.
 */
package com.velrotor.reader.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.download.DownloadTest;
import com.velrotor.reader.fragments.SpreadPageFragment;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.parsers.CatalogXmlParser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.parsers.GlyphCache;
import com.velrotor.reader.model.content.Section;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.SpreadTrackerHelper;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.image.SpreadRecyclingImageView;
import com.velrotor.reader.utilities.storage.Storage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The page reader on a four-page issue stored in the database with its page files on disk. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest {

    /**
     * Fill colour of every page image; count() compares against the same red, green and blue bytes
     * (F4, E9, D8) written out by hand, so changing one means changing the other.
     */
    private static final int PAPER = 0xFFF4E9D8;
    /**
     * The catalog as read back from the database in storeIssue, not the parser's object; open()
     * passes it as the activity's catalog extra and the tests derive page file paths from it.
     */
    private Catalog catalog;

    /**
     * Builds one article element with its page, refid, title and body text; path is passed through
     * as the outline, such as top's list of corners. Arguments are concatenated unescaped, so they
     * must not contain XML special characters.
     */
    private static String article(int page, String refid, String path, String title) {
        return "<article path=\"" + path + "\" z-position=\"1\" type=\"article\"><page>" + page + "</page><refid>" + refid
                + "</refid><titles><title>" + title + "</title></titles><content>" + title + " text</content></article>";
    }

    /**
     * Builds the zone element that ties an outline on a page to a refid; the tap tests expect that
     * refid in the intent the reader starts.
     */
    private static String hitzone(int page, String refid, String path) {
        return "<hitzone path=\"" + path + "\" z-position=\"1\"><page>" + page + "</page><refid>" + refid + "</refid></hitzone>";
    }

    /**
     * Runs before each test and nulls the static instance field of each singleton first, so that
     * no instance built in an earlier test, with its data, is reused by this one.
     */
    @Before
    public void storeIssue() throws Exception {
        for (Class<?> type : new Class<?>[]{DatabaseHelper.class, Storage.class, TrackingUtilities.class, SpreadTrackerHelper.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        // The rectangle (100,100)-(600,500) in page pixels as x,y pairs, closed by repeating the
        // first corner; all three articles and zones use it, each on its own page.
        String top = "100,100,600,100,600,500,100,500,100,100";
        // Pages are 1024x1434. Articles and zones sit on pages 1 to 3 only, so page 4 has nothing
        // to tap. The enrichment covers (100,800)-(600,1200) on page 1. The sections News (pages
        // 1-2) and Culture (pages 3-4) are what the tracker test expects to be reported.
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><paper><title>Evening Star</title><published>2026-12-02</published>"
                + "<pages>4</pages><customer>velro</customer><catalog>201</catalog><folder>evening</folder><width>1024</width>"
                + "<height>1434</height><content_version>1</content_version><type>paper</type><articles>"
                + article(1, "a1", top, "Bridge opens") + article(2, "a2", top, "Harbour festival")
                + article(3, "a3", top, "Bridge toll") + "</articles><hitzones>"
                + hitzone(1, "a1", top) + hitzone(2, "a2", top) + hitzone(3, "a3", top) + "</hitzones><enrichments>"
                + "<enrichment path=\"100,800,600,800,600,1200,100,1200\" z-position=\"2\"><page>1</page><url>https://example.com/video</url></enrichment>"
                + "</enrichments><sections><section first=\"1\" last=\"2\" width=\"1024\" height=\"1434\">News</section>"
                + "<section first=\"3\" last=\"4\" width=\"1024\" height=\"1434\">Culture</section></sections></paper>";
        CatalogXmlParser parser = new CatalogXmlParser();
        parser.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        // Order matters: the catalog row is inserted and read back before its content is saved
        // against it, and the search rows are built from the articles as stored.
        DatabaseHelper db = DatabaseHelper.getInstance();
        db.insert(parser.getCatalog());
        catalog = db.getCatalog("velro", 201);
        db.saveCatalogContent(catalog, parser.getArticles(), parser.getSections(), parser.getCategories(),
                parser.getEnrichments(), parser.getHitZones());
        db.insertFtsArticles(db.getArticles(catalog, null));

        // One-colour page images; the vector layer holds one dark text block at (100,100)-(400,200) page pixels.
        Bitmap paper = Bitmap.createBitmap(200, 280, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel, so even after JPEG compression the image stays close
        // enough to PAPER for count(), which allows a difference of up to 11 per channel.
        paper.eraseColor(PAPER);
        // Written unchanged as ASCII to every page's vector file, so all four pages carry the same
        // vector layer.
        String vector = "16384#22944#0#0!S1a1a1aBM06400640L19000640L19000C80L06400C80F";
        for (int page = 1; page <= 4; page++) {
            File image = Storage.getStorage().getFile(catalog.getFilePath(FileType.BACKGROUND, page));
            // FileOutputStream does not create directories, so the folder is made before the first
            // file in it is written.
            image.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(image)) {
                paper.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            try (FileOutputStream out = new FileOutputStream(Storage.getStorage().getFile(catalog.getFilePath(FileType.VECTOR_FORMAT, page)))) {
                out.write(vector.getBytes(StandardCharsets.US_ASCII));
            }
        }
    }

    /**
     * A result set whose list is empty; the only data it hands the reader is the query, a word
     * found in the title of article a3 on page 3.
     */
    private static class Search implements SearchResultSet {
        @Override
        public List<SearchResult> getResults() {
            return Collections.emptyList();
        }

        @Override
        public String getQuery() {
            return "toll";
        }
    }

    /**
     * In these tests open(0) shows "1 / 4" and open(3) shows "3 / 4".
     */
    private ActivityController<SpreadActivity> open(int page) {
        return open(new Intent(Application.getAppContext(), SpreadActivity.class).putExtra(SpreadActivity.EXTRA_PAGE, page));
    }

    private ActivityController<SpreadActivity> open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible, so it is laid out
        // on return; the catalog extra is added here for every caller's intent.
        return Robolectric.buildActivity(SpreadActivity.class, intent.putExtra(SpreadActivity.EXTRA_CATALOG, catalog)).setup();
    }

    /**
     * Finds the page fragment whose spread index equals the pager's current item. It returns null
     * while that fragment is not attached, which waitForSpread treats as not ready; other callers
     * assume a result.
     */
    private static SpreadPageFragment current(SpreadActivity activity) {
        int index = ((ViewPager) activity.findViewById(R.id.spread_pager)).getCurrentItem();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SpreadPageFragment && ((SpreadPageFragment) fragment).getSpreadIndex() == index) {
                return (SpreadPageFragment) fragment;
            }
        }
        return null;
    }

    private static String pageNumber(SpreadActivity activity) {
        return ((TextView) activity.findViewById(R.id.spread_page_number)).getText().toString();
    }

    /** Waits for the current spread's image and decoders, lets its fade-in end, then draws the screen. */
    private static Bitmap waitForSpread(SpreadActivity activity) throws InterruptedException {
        View decor = activity.getWindow().getDecorView();
        // The decor view must already have a size: createBitmap throws for a zero width or height.
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // At most 300 rounds, each giving 50 ms of looper time and a 20 ms real sleep so that work
        // on other threads also gets wall-clock time, before the test fails.
        for (int i = 0; i < 300; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            SpreadPageFragment fragment = current(activity);
            SpreadRecyclingImageView view = fragment != null ? (SpreadRecyclingImageView) fragment.getView() : null;
            if (view != null && view.getDrawable() instanceof TransitionDrawable) {
                decor.draw(new Canvas(shot));
                // The first draw happens as soon as the drawable is a TransitionDrawable. The shot
                // is returned only after the zone scale turns positive, and another 300 ms of
                // looper time lets the fade finish before the final draw.
                if (view.getZoneScale() > 0) {
                    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
                    decor.draw(new Canvas(shot));
                    return shot;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("spread not shown");
    }

    private static Bitmap spreadBitmap(SpreadActivity activity) {
        // Layer 1 of a TransitionDrawable is the one it fades to, here the spread image; the casts
        // hold only after waitForSpread has returned.
        Drawable drawable = ((TransitionDrawable) ((SpreadRecyclingImageView) current(activity).getView()).getDrawable()).getDrawable(1);
        return ((BitmapDrawable) drawable).getBitmap();
    }

    /**
     * Samples every second column and row, so a w x h bitmap gives ceil(w/2)*ceil(h/2) samples; a
     * 4x4 crop gives 4, which is why the crops below expect exactly 4. dark counts pixels with all
     * channels under 60; otherwise pixels within 11 of PAPER in each channel.
     */
    private static int count(Bitmap bitmap, boolean dark) {
        int n = 0;
        for (int x = 0; x < bitmap.getWidth(); x += 2) {
            for (int y = 0; y < bitmap.getHeight(); y += 2) {
                int c = bitmap.getPixel(x, y), r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
                if (dark ? r < 60 && g < 60 && b < 60 : Math.abs(r - 0xF4) < 12 && Math.abs(g - 0xE9) < 12 && Math.abs(b - 0xD8) < 12) n++;
            }
        }
        return n;
    }

    /** Where a point in page coordinates lies on the current spread's view. */
    private static PointF onScreen(SpreadActivity activity, float x, float y) {
        SpreadRecyclingImageView view = (SpreadRecyclingImageView) current(activity).getView();
        // Uses the view's current zone scale, so the point is right only once waitForSpread has
        // seen that scale become positive.
        return view.toDisplayCoordinates(x, y, view.getZoneScale());
    }

    /**
     * Down and up 50 ms apart at one point, then 500 ms of looper time, so any activity the tap
     * starts is recorded before the caller checks for it.
     */
    private static void tap(View view, PointF at) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    @Test
    public void openingAnIssueShowsItsFirstPageWithItsVectorText() throws Exception {
        SpreadActivity activity = open(0).get();
        Bitmap screen = waitForSpread(activity);
        assertEquals("1 / 4", pageNumber(activity));
        assertEquals("Evening Star", activity.getTitle().toString());
        // the placeholder image is on screen, and so is the text block drawn from the page's vectors
        assertTrue(count(screen, false) > 1000);
        assertTrue(count(screen, true) > 50);
        String vectors = catalog.getFilePath(FileType.VECTOR_FORMAT, 1);
        // Exactly one glyph entry is cached for page 1's vector file, the single text block
        // written in storeIssue.
        assertEquals(1, GlyphCache.getInstance(activity.getFragmentManager(), new GlyphCache.GlyphCacheParams()).getGlyphs(vectors).size());
        Bitmap spread = spreadBitmap(activity);
        // Scales page pixels to the spread bitmap; for example, a 512-pixel-wide bitmap gives 0.5,
        // so page point (200,120) becomes bitmap point (100,60).
        float perPixel = spread.getWidth() / 1024f;
        Bitmap block = Bitmap.createBitmap(spread, (int) (200 * perPixel), (int) (120 * perPixel), 4, 4);
        Bitmap below = Bitmap.createBitmap(spread, (int) (200 * perPixel), (int) (600 * perPixel), 4, 4);
        // All four samples of the crop inside the block must be dark, and all four of the crop
        // below it paper-coloured.
        assertEquals(4, count(block, true));
        assertEquals(4, count(below, false));
    }

    @Test
    public void swipingGoesToTheNextPageAndThePageNumberFollows() throws Exception {
        SpreadActivity activity = open(0).get();
        waitForSpread(activity);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.spread_pager);
        long start = SystemClock.uptimeMillis();
        float y = pager.getHeight() / 2f;
        // Drags from 10 px inside the right edge in ten steps of one twelfth of the width over 100
        // ms, then lifts at x=20; with a 1080 px pager the last move is at 1080-10-900 = 170.
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, pager.getWidth() - 10, y, 0));
        for (int i = 1; i <= 10; i++) {
            pager.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 10, MotionEvent.ACTION_MOVE, pager.getWidth() - 10 - i * pager.getWidth() / 12f, y, 0));
        }
        pager.dispatchTouchEvent(MotionEvent.obtain(start, start + 110, MotionEvent.ACTION_UP, 20, y, 0));
        // A second of looper time lets the pager settle before its item and the label are read.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, pager.getCurrentItem());
        assertEquals("2 / 4", pageNumber(activity));
        // Waits for page 2's fragment so current() returns it as the target of the key event.
        waitForSpread(activity);

        // the views' next/previous broadcasts (space and arrow keys) turn pages too
        View view = current(activity).getView();
        // Only an ACTION_UP space key is sent; the page changes once the looper has run what it
        // posts.
        view.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_SPACE));
        ShadowLooper.idleMainLooper();
        assertEquals("3 / 4", pageNumber(activity));
    }

    @Test
    public void openingAtAGivenPageShowsThatPage() throws Exception {
        SpreadActivity activity = open(3).get();
        waitForSpread(activity);
        assertEquals("3 / 4", pageNumber(activity));
        assertEquals(3, activity.getCurrentPage());
        // first holds the image paths of the spread; here its single entry must be page 3's image.
        assertTrue(((SpreadRecyclingImageView) current(activity).getView()).getImageSource().first[0].endsWith("page_3.jpg"));
    }

    @Test
    public void openingFromASearchHitLightsTheHitsOnItsPage() throws Exception {
        Intent intent = new Intent(Application.getAppContext(), SpreadActivity.class)
                .putExtra(SpreadActivity.EXTRA_PAGE, 3).putExtra("com.velrotor.reader.search_result_set", new Search());
        SpreadActivity activity = open(intent).get();
        Bitmap screen = waitForSpread(activity);
        assertEquals("3 / 4", pageNumber(activity));
        // the hit's article box (100,100)-(600,500) keeps the paper colour, the rest of the page is dimmed
        PointF inside = onScreen(activity, 580, 480), outside = onScreen(activity, 580, 1000);
        // onScreen gives view coordinates, so the view's offset in the window is added to find the
        // pixel in the decor screenshot.
        int[] location = new int[2];
        current(activity).getView().getLocationInWindow(location);
        assertEquals(1, count(Bitmap.createBitmap(screen, (int) inside.x + location[0], (int) inside.y + location[1], 1, 1), false));
        int dimmed = screen.getPixel((int) outside.x + location[0], (int) outside.y + location[1]);
        // Dimmed means a red byte strictly between 0x60 and 0xE0: darker than the paper's 0xF4 but
        // not black.
        assertTrue(((dimmed >> 16) & 0xFF) < 0xE0 && ((dimmed >> 16) & 0xFF) > 0x60);
    }

    @Test
    public void aSpreadWhosePagesArriveLaterIsShownWhenTheyAreDownloaded() throws Exception {
        File image = Storage.getStorage().getFile(catalog.getFilePath(FileType.BACKGROUND, 1));
        File kept = new File(image.getPath() + ".part");
        // Page 1's image is moved aside before opening, so the reader's first load finds no file.
        assertTrue(image.renameTo(kept));
        SpreadActivity activity = open(0).get();
        // A second of looper time lets that load run while the file is missing; the file is
        // restored before the broadcast.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(kept.renameTo(image));
        // The broadcast names the open issue's customer and catalog and reports success, so the
        // reader takes it as being about its issue.
        Intent downloaded = new Intent(SpreadActivity.ACTION_PAGE_DOWNLOADED).putExtra("customer", "velro")
                .putExtra("catalog", 201).putExtra("success", true);
        android.support.v4.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(downloaded);
        assertTrue(count(waitForSpread(activity), false) > 1000);
    }

    @Test
    public void theTrackerIsToldOfTheIssueAndThePagesShown() throws Exception {
        // Synchronized so the tracker callbacks and the polling below can share it on any thread;
        // it is copied before sorting.
        final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
        TrackingUtilities.getInstance().addTracker(new AbstractTracker() {
            @Override
            public void trackCatalogView(Catalog catalog) {
                seen.add("open " + catalog.getCatalog());
            }

            @Override
            public void trackSectionView(Catalog catalog, Section section, int pageNumber) {
                seen.add(section.getName() + " " + pageNumber);
            }
        });
        ActivityController<SpreadActivity> controller = open(0);
        waitForSpread(controller.get());
        ((ViewPager) controller.get().findViewById(R.id.spread_pager)).setCurrentItem(2);
        // Polls up to 100 times until three events have arrived; sorting the copy makes the check
        // independent of the order they came in.
        for (int i = 0; i < 100 && seen.size() < 3; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        List<String> told = new ArrayList<>(seen);
        Collections.sort(told);
        // Exactly three reports: the open, News for page 1 and Culture for page 3; any report for
        // page 2 would make the list differ.
        assertEquals(java.util.Arrays.asList("Culture 3", "News 1", "open 201"), told);
    }

    @Test
    @Config(qualifiers = "land")
    public void inLandscapePagesComeInPairsAndTheRightPagesZonesAreFound() throws Exception {
        SpreadActivity activity = open(3).get();
        waitForSpread(activity);
        // In landscape open(3) lands on the pair holding page 3, pages 2 and 3, and the label
        // shows the range with an en dash.
        assertEquals("2–3 / 4", pageNumber(activity));
        String[] images = ((SpreadRecyclingImageView) current(activity).getView()).getImageSource().first;
        assertEquals(2, images.length);
        assertTrue(images[1].endsWith("page_3.jpg"));
        // article a3 sits on the right page, one page width on
        tap(current(activity).getView(), onScreen(activity, 1024 + 300, 300));
        // x = 1024 + 300 is 300 into the right page, inside a3's box from 100 to 600.
        assertEquals("a3", shadowOf(activity).getNextStartedActivity().getStringExtra("extra_article_ref"));
    }

    @Test
    public void turningTheDeviceKeepsThePageAndPairsThePages() throws Exception {
        ActivityController<SpreadActivity> controller = open(3);
        waitForSpread(controller.get());
        // The qualifiers change first, and the new configuration is then passed, so the activity
        // is recreated in landscape on the same page.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(Application.getAppContext().getResources().getConfiguration());
        // Recreation builds new fragments and views, so the test waits again before reading them.
        waitForSpread(controller.get());
        assertEquals("2–3 / 4", pageNumber(controller.get()));
        assertEquals(2, ((SpreadRecyclingImageView) current(controller.get()).getView()).getImageSource().first.length);
    }

    @Test
    public void tappingAnArticleOpensItAndAnEnrichmentOpensItsUrl() throws Exception {
        SpreadActivity activity = open(0).get();
        waitForSpread(activity);
        View view = current(activity).getView();
        // (300,300) lies inside a1's box (100,100)-(600,500) on page 1.
        tap(view, onScreen(activity, 300, 300));
        // getNextStartedActivity removes the intent it returns, so each tap below is checked only
        // against what it started.
        Intent article = shadowOf(activity).getNextStartedActivity();
        assertNotNull(article);
        assertEquals("com.velrotor.reader.DynamicArticleActivity", article.getComponent().getClassName());
        assertEquals("a1", article.getStringExtra("extra_article_ref"));
        assertEquals("velro", article.getStringExtra("extra_customer"));
        assertEquals(201, article.getIntExtra("extra_catalog_id", 0));

        // (300,1000) lies inside the enrichment (100,800)-(600,1200), so its URL is opened instead
        // of an article.
        tap(view, onScreen(activity, 300, 1000));
        assertEquals("https://example.com/video", shadowOf(activity).getNextStartedActivity().getDataString());

        // (800,1400) lies outside every zone and enrichment on page 1, so nothing is started.
        tap(view, onScreen(activity, 800, 1400));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void inAnIssueDownloadedFromTheServerEachZoneOpensItsOwnArticle() throws Exception {
        // Borrows the download test's setup and steps to obtain a downloaded issue; tearDown runs
        // in finally, so its state is cleared even when an assertion fails.
        DownloadTest download = new DownloadTest();
        download.setUp();
        try {
            Intent reader = download.tapFirstCover();
            download.runService();
            SpreadActivity activity = Robolectric.buildActivity(SpreadActivity.class, reader).setup().get();
            waitForSpread(activity);
            // page 1's second article zone is (64,740)-(960,1370) of the content XML's 1024x1434 page
            SpreadRecyclingImageView view = (SpreadRecyclingImageView) current(activity).getView();
            RectF page = view.getDisplayRect();
            // Scales the page point into the display rect: (512,1055) is the centre of the zone,
            // since (64+960)/2 = 512 and (740+1370)/2 = 1055.
            tap(view, new PointF(page.left + page.width() * 512 / 1024, page.top + page.height() * 1055 / 1434));
            assertEquals("d1002-2", shadowOf(activity).getNextStartedActivity().getStringExtra("extra_article_ref"));
        } finally {
            download.tearDown();
        }
    }

    @Test
    public void theLastPageReadIsRememberedAndReopened() throws Exception {
        ActivityController<SpreadActivity> controller = open(0);
        ((ViewPager) controller.get().findViewById(R.id.spread_pager)).setCurrentItem(2);
        waitForSpread(controller.get());
        // Pause, stop and destroy run in order before the bookmark is read; item 2 is stored as
        // page number 3.
        controller.pause().stop().destroy();
        assertEquals(3, DatabaseHelper.getInstance().getCatalog("velro", 201).getBookmarkPage(Catalog.Bookmark.Page));

        // open(0) asks for the first page, yet page 3 is shown, so the stored bookmark takes
        // precedence.
        SpreadActivity activity = open(0).get();
        waitForSpread(activity);
        assertEquals("3 / 4", pageNumber(activity));
    }
}
