/*
 * Builds one reader spread from its position: it reads the Spread from SpreadActivity, registers
 * its view there, and loads the page images and vector files through the activity's fetcher. The
 * spread's zones and search hits are read on a background task and handed to the image view.
 * Visibility changes go both to the view and to the activity's page tracker. Taps are mapped from
 * view coordinates back to page coordinates and tested against enrichment and hit zone polygons.
 */
package com.velrotor.reader.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.FileType;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.HitZone;
import com.velrotor.reader.model.content.IconZone;
import com.velrotor.reader.model.content.Spread;
import com.velrotor.reader.model.content.Word;
import com.velrotor.reader.model.content.Zone;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.DebugPrefsUtilKt;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.android.SpreadAsyncTask;
import com.velrotor.reader.utilities.image.SpreadRecyclingImageView;
import com.velrotor.reader.utilities.image.SpreadWorker;
import com.velrotor.reader.utilities.storage.Storage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * One spread of the reader: its page images with their vector text, the hit zones, enrichments and article icons of
 * its pages, and the words of the search the reader was opened from. A tap on an article zone opens the article, on
 * an enrichment its URL.
 */
public class SpreadPageFragment extends AbstractSpreadFragment implements PhotoViewAttacher.OnViewTapListener {

    private static final String TAG = SpreadPageFragment.class.getSimpleName();
    /**
     * The only state in the arguments is the spread's position, so a restored fragment looks its
     * spread up again in the activity's current layout.
     */
    private static final String ARG_INDEX = "spread_index";

    private SpreadRecyclingImageView imageView;
    private Spread spread;
    private List<Zone> zones = new ArrayList<>();
    /**
     * Set only when the fetcher reports the image loaded; reloadIfMissing uses it to retry spreads
     * that never got one.
     */
    private boolean imageLoaded;

    public static SpreadPageFragment newInstance(int index) {
        SpreadPageFragment fragment = new SpreadPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_INDEX, index);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getSpreadIndex() {
        return getArguments().getInt(ARG_INDEX);
    }

    private SpreadActivity getSpreadActivity() {
        return (SpreadActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = (SpreadRecyclingImageView) inflater.inflate(R.layout.fragment_spread, container, false);
        // Read before anything else, since loadImages, getPages and ZoneTask all depend on it.
        spread = getSpreadActivity().getSpread(getSpreadIndex());
        imageView.setOnViewTapListener(this);
        imageView.setIconBitmaps(BitmapFactory.decodeResource(getResources(), R.drawable.ic_spread_article),
                BitmapFactory.decodeResource(getResources(), R.drawable.ic_spread_article_spread));
        // Registered here and removed in onDestroyView, so the activity's list holds only
        // fragments with a view.
        getSpreadActivity().onSpreadViewCreated(this, true);
        loadImages();
        // Zones and search words are read on the spread executor while the image loads; results
        // are dropped if the view has gone by then.
        new ZoneTask().executeOnExecutor(SpreadAsyncTask.THREAD_POOL_EXECUTOR);
        return imageView;
    }

    @Override
    public void onDestroyView() {
        getSpreadActivity().onSpreadViewCreated(this, false);
        super.onDestroyView();
    }

    private int[] getPages() {
        // Right page 0 means a single page, giving one entry.
        return spread.pages.rightPage > 0 ? new int[]{spread.pages.leftPage, spread.pages.rightPage} : new int[]{spread.pages.leftPage};
    }

    /** The page backgrounds and vector files, '+'-joined, for the fetcher (whole spread) and the view (zoom tiles). */
    private void loadImages() {
        Catalog catalog = getSpreadActivity().getCatalog();
        List<String> images = new ArrayList<>();
        List<String> vectors = new ArrayList<>();
        for (int page : getPages()) {
            String webp = catalog.getFilePath(FileType.BACKGROUND_WEBP, page);
            // The WebP background is used only when enabled and present in storage, else the
            // standard background.
            images.add(DebugPrefsUtilKt.isWebpSupported() && Storage.getStorage().hasContent(webp) ? webp : catalog.getFilePath(FileType.BACKGROUND, page));
            vectors.add(catalog.getFilePath(FileType.VECTOR_FORMAT, page));
        }
        // For pages 2 and 3 each source string holds the page 2 path, a plus sign, then the page 3
        // path, in page order.
        String imageSources = TextUtils.join("+", images);
        String vectorSources = TextUtils.join("+", vectors);
        imageView.setImageSources(imageSources, vectorSources);
        getSpreadActivity().getSpreadFetcher().loadImage(imageSources, vectorSources, null, imageView, new SpreadWorker.OnImageLoadedListener() {
            @Override
            public void onImageLoaded() {
                imageLoaded = true;
                // Uses the fragment's visibility hint at the moment loading ends, since the spread
                // may have been shown or hidden while the image loaded.
                imageView.setIsShowing(getUserVisibleHint());
            }
        });
    }

    /** A page of the catalog was downloaded: a spread still without its image tries again. */
    public void reloadIfMissing() {
        if (!imageLoaded && imageView != null) {
            // the placeholder of the failed load would pass for the same work still running
            imageView.setImageDrawable(null);
            loadImages();
        }
    }

    @Override
    protected void onSpreadVisibilityChanged(boolean spreadVisible) {
        if (imageView != null) imageView.setIsShowing(spreadVisible);
        // The spread is looked up again by index in the activity, and both its pages are reported
        // shown or hidden.
        getSpreadActivity().onSpreadShown(getSpreadActivity().getSpread(getSpreadIndex()), spreadVisible);
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        Zone zone = findZone(x, y);
        // A tap that hits no zone does nothing.
        if (zone == null) return;
        // Marks the tapped zone on the view before acting on it.
        imageView.setClickZone(zone);
        if (zone instanceof Enrichment) {
            String url = ((Enrichment) zone).getUrl();
            if (!TextUtils.isEmpty(url)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // With no app to open the URL, the tap is only logged.
                    L.error(TAG, e.getMessage(), e);
                }
            }
        } else if (zone instanceof HitZone) {
            Catalog catalog = getSpreadActivity().getCatalog();
            // The article screen is named by a class name string; it receives the customer, the
            // catalog id and the zone's name as the article reference.
            Intent intent = new Intent().setClassName(getActivity(), "com.velrotor.reader.DynamicArticleActivity");
            intent.putExtra("extra_customer", catalog.getCustomer());
            intent.putExtra("extra_catalog_id", catalog.getCatalog());
            intent.putExtra("extra_type", 1);
            intent.putExtra("extra_article_ref", zone.getName());
            startActivity(intent);
        }
    }

    /** The top enrichment or hit zone under a tap in view coordinates, or null. */
    Zone findZone(float x, float y) {
        RectF displayRect = imageView.getDisplayRect();
        float scale = imageView.getZoomScale() * imageView.getZoneScale();
        // With no display rect or a non-positive scale there is no mapping, so no zone is found.
        if (displayRect == null || scale <= 0) return null;
        Catalog catalog = getSpreadActivity().getCatalog();
        // Back from view coordinates to the catalog's page coordinates; the right page of a pair lies one page width on.
        float contentX = (x - displayRect.left) / scale;
        float contentY = (y - displayRect.top) / scale;
        // Enrichments are tried first, so one that overlaps a hit zone wins; within a type the
        // first zone in list order is taken, and icon zones are never matched.
        for (Class<?> type : new Class<?>[]{Enrichment.class, HitZone.class}) {
            for (Zone zone : zones) {
                if (!type.isInstance(zone)) continue;
                // Pairs start on an even left page, so an odd page is the right page. Example:
                // display left 100, scale 0.5 and tap x 600 give content x 1000; with catalog
                // width 800, a zone on an odd page is tested at x 200.
                float zoneX = getPages().length > 1 && zone.getPage() % 2 == 1 ? contentX - catalog.getWidth() : contentX;
                if (contains(zone.getPoints(), zoneX, contentY)) return zone;
            }
        }
        return null;
    }

    /**
     * Even-odd test: a ray from the point toward larger x flips the result at each edge it
     * crosses, so an odd count means inside. Horizontal edges fail the first test, so the division
     * never gets a zero height, and an empty list gives false.
     */
    private static boolean contains(List<PointF> polygon, float x, float y) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            PointF a = polygon.get(i), b = polygon.get(j);
            if ((a.y > y) != (b.y > y) && x < (b.x - a.x) * (y - a.y) / (b.y - a.y) + a.x) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Reads the zones of the spread's pages and, when opened from a search, the words to light. */
    private class ZoneTask extends SpreadAsyncTask<Void, Void, List<Zone>> {
        /**
         * Field initializers run when the task is made in onCreateView on the main thread, so the
         * activity is read there and not in doInBackground.
         */
        private final Catalog catalog = getSpreadActivity().getCatalog();
        private final String query = getSpreadActivity().getSearchResultSet() != null ? getSpreadActivity().getSearchResultSet().getQuery() : null;
        /**
         * Left null when there is no query or no hit on these pages; onPostExecute then leaves the
         * view's words alone.
         */
        private HashMap<Integer, List<Word>> words;

        @Override
        protected List<Zone> doInBackground(Void... params) {
            DatabaseHelper db = DatabaseHelper.getInstance();
            List<HitZone> hitZones = db.getHitZones(catalog, spread.pages);
            // List order: enrichments, then hit zones, then icon zones for articles.
            List<Zone> found = new ArrayList<Zone>(db.getEnrichments(catalog, spread.pages));
            found.addAll(hitZones);
            if (Application.hasDynamicArticles()) {
                // Each article on these pages gets an icon zone; its pages are the distinct pages
                // of hit zones with the same name, or null when there are none.
                for (Article article : db.getArticles(catalog, DatabaseHelper.buildPageFilter("page", spread.pages, ""))) {
                    List<Integer> pages = new ArrayList<>();
                    for (HitZone zone : hitZones) {
                        if (zone.getName().equals(article.getName()) && !pages.contains(zone.getPage())) pages.add(zone.getPage());
                    }
                    article.setPages(pages.isEmpty() ? null : pages);
                    found.add(new IconZone(article, article.getCoordinates(), article.getPage(), article.getZPosition()));
                }
            }
            if (!TextUtils.isEmpty(query)) {
                words = findWords(db);
            }
            return found;
        }

        /** The search's hits on these pages: per page, the query with the box of each article matching it. */
        private HashMap<Integer, List<Word>> findWords(DatabaseHelper db) {
            HashMap<Integer, List<Word>> byPage = new HashMap<>();
            // The search covers the whole catalog; hits on other pages are skipped.
            for (Article article : db.searchArticles(query, catalog)) {
                int page = article.getPage();
                if (page != spread.pages.leftPage && page != spread.pages.rightPage) continue;
                RectF box = new RectF(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
                for (PointF point : article.getPoints()) box.union(point.x, point.y);
                // An article with no points leaves the box inverted, which counts as empty, so it
                // is skipped.
                if (box.isEmpty()) continue;
                try {
                    // Each hit becomes a Word for the query with one box, its coordinates cut to
                    // whole numbers and built with the catalog's page size.
                    JSONObject word = new JSONObject().put("word", query).put("boxes", new JSONArray().put(new JSONObject()
                            .put("x1", (int) box.left).put("y1", (int) box.top).put("x2", (int) box.right).put("y2", (int) box.bottom)));
                    if (!byPage.containsKey(page)) byPage.put(page, new ArrayList<Word>());
                    byPage.get(page).add(new Word(word, catalog.getWidth(), catalog.getHeight()));
                } catch (JSONException e) {
                    L.error(TAG, e.getMessage(), e);
                }
            }
            // Null rather than an empty map, so that onPostExecute knows there is nothing to mark.
            return byPage.isEmpty() ? null : byPage;
        }

        @Override
        protected void onPostExecute(List<Zone> result) {
            // Results that arrive after the view was destroyed or the fragment detached are
            // dropped.
            if (imageView == null || !isAdded()) return;
            zones = result;
            imageView.setZones(result, catalog.getWidth(), catalog.getHeight());
            if (words != null) imageView.setWordsByPage(words);
            // Redraws so the zones and words show without waiting for another change.
            imageView.invalidate();
        }
    }
}
