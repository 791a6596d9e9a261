package com.velrotor.reader.utilities;

import android.os.AsyncTask;
import android.util.SparseArray;

import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Ad;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Enrichment;
import com.velrotor.reader.model.content.FullRSS;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Section;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Utility class for tracking. It provides a single shot interface to AbstractTrackers. The class
 * will make sure that none of the events happens on the UI thread.
 */
public class TrackingUtilities {
    /**
     * Created lazily by getInstance without synchronization, so the first call is expected from a
     * single thread; two racing first calls could each build an instance.
     */
    private static TrackingUtilities instance;
    private final String tag = TrackingUtilities.class.getSimpleName();
    /**
     * Tracker list is shared by every background task below; each task iterates it directly, so
     * adding or removing trackers while tasks run can interrupt an iteration.
     */
    private List<AbstractTracker> trackers = new ArrayList<AbstractTracker>();
    /**
     * Start times in epoch milliseconds; 0 means "not started". The start/end pairs use 0 as the
     * open/closed flag, so a real start time must never be 0.
     */
    private long catalogStart = 0;
    private long articleStart = 0;
    private long sessionStart = 0;
    private long rssStart = 0;

    private TrackingUtilities() {
    }

    /**
     * Returns the one shared instance; all start/end timers live on it, so separate instances
     * would not pair their start and end calls.
     */
    public static TrackingUtilities getInstance() {
        if (instance == null)
            instance = new TrackingUtilities();
        return instance;
    }

    public List<AbstractTracker> getTrackers() {
        return trackers;
    }

    /**
     * Null and duplicate trackers are ignored, so each tracker receives every event at most once.
     */
    public void addTracker(AbstractTracker tracker) {
        if (tracker != null && !getTrackers().contains(tracker))
            getTrackers().add(tracker);
    }

    /**
     * Removing a tracker that was never added, or null, does nothing.
     */
    public void removeTracker(AbstractTracker tracker) {
        if (tracker != null && getTrackers().contains(tracker))
            getTrackers().remove(tracker);
    }

    /**
     * Flush the latest batch of tracking.
     */
    public void flushTrackers() {
        // Runs on the calling thread, unlike the other tracking calls, and forwards trackAppStart
        // to each tracker.
        for (AbstractTracker tracker : getTrackers()) {
            tracker.trackAppStart();
        }
    }

    /**
     * Track when an article view was started.
     *
     * @param catalog The catalog for the article.
     * @param article The article that was started.
     */
    public void startArticleView(final Catalog catalog, final Article article) {
        // Start/end pairs run on the serial executor so that a start and its matching end are
        // processed in call order; on the thread pool an end could run before its start and be
        // dropped.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Only the first start is recorded; a second start before an end is ignored, so
                // nested or repeated opens do not reset the timer or report a second view.
                if (articleStart == 0) {
                    articleStart = Calendar.getInstance().getTime().getTime();
                    for (AbstractTracker tracker : getTrackers()) {
                        tracker.trackArticleView(catalog, article);
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Track duration and closing of an article.
     *
     * @param catalog The catalog for the article.
     * @param article The article that was closed.
     */
    public void endArticleView(final Catalog catalog, final Article article) {
        // Uses the same serial executor as startArticleView so it sees the start time written
        // there.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // An end without a preceding start reports nothing.
                if (articleStart > 0) {
                    for (AbstractTracker tracker : getTrackers()) {
                        // Duration is in whole seconds, truncated: a start at 10000 ms and an end
                        // at 12999 ms reports 2.
                        tracker.trackArticleViewDuration(catalog, article, (Calendar.getInstance().getTime().getTime() - articleStart) / 1000);
                    }
                    // Reset after reporting, so a later start is accepted again and a repeated end
                    // is ignored.
                    articleStart = 0;
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Utility function for tracking actions matching AbstractTracker.Action.
     *
     * @param catalog The catalog for the action.
     * @param extra   Extra info about the action.
     * @param action  An action that should be tracked.
     * @param value   A value for the action.
     */
    public void trackAction(final Catalog catalog, final String extra, final AbstractTracker.Action action, final int value) {
        // Independent one-off events go to the thread pool; their order relative to each other and
        // to the start/end pairs is not guaranteed.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackCatalogAction(catalog, extra, action, value);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Track a user login.
     *
     * @param provisional The provisional used for login.
     * @param method      The login method that was used.
     * @param result      Failure or success of the login.
     */
    public void trackLogin(final Provisional provisional, final AbstractTracker.LoginMethod method, final boolean result) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackLogin(provisional, method, result);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Track when the session is closed.
     */
    public void trackSessionClosed() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackAppStop();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Track when a new session was started. Nothing is tracked while a session is already running.
     *
     * @param fromBackground If the session is coming back from the background.
     * @param method         The method used to start the session.
     * @param enabled        Whether or not notifications are enabled.
     */
    public void startSession(final boolean fromBackground, final AbstractTracker.StartingMethods method, final boolean enabled) {
        // A session that is already running is left unchanged, and trackAppStarted is not sent
        // again until endSession clears the start time.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (sessionStart == 0) {
                    sessionStart = Calendar.getInstance().getTime().getTime();
                    for (AbstractTracker tracker : getTrackers()) {
                        tracker.trackAppStarted(fromBackground, method, enabled);
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Close the current session and tracks the total duration of the session.
     */
    public void endSession() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The session duration is sent in whole seconds, and only when a session is open;
                // after reporting, the start time is cleared.
                if (sessionStart > 0) {
                    for (AbstractTracker tracker : getTrackers()) {
                        tracker.trackDuration((Calendar.getInstance().getTime().getTime() - sessionStart) / 1000);
                    }
                    sessionStart = 0;
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Track downloading.
     *
     * @param catalog The catalog that is being downloaded.
     * @param id      The id for the reason we are downloading.
     * @param partial Whether or not the download was partial.
     */
    public void trackDownload(final Catalog catalog, final String id, final boolean partial) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                L.debug(tag, "trackDownload");
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackCatalogState(catalog, id, partial);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Track that a catalog was downloaded.
     *
     * @param catalog    The catalog that completed.
     * @param id         The id for the download.
     * @param partial    Whether or not the download was partial.
     * @param thumbCount The number of thumbs downloaded.
     */
    public void trackDownloadCompleted(final Catalog catalog, final long id, final boolean partial, final long thumbCount) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                L.debug(tag, "trackDownloadCompleted incomplete=" + partial);
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackCatalogSession(catalog, id, partial, thumbCount);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Tracks when a query is triggered (submitted).
     *
     * @param query The query that was submitted.
     */
    public void trackQuery(final String query) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackScreen(query);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Track the current datastate and bandwidth state.
     *
     * @param datastate True if data operations are currently allowed.
     * @param bandwidth True if the data operations are allowed with the current bandwidth.
     */
    public void trackToggle(final boolean datastate, final boolean bandwidth) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackConnectionState(datastate, bandwidth);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Track something that interacts with an article.
     *
     * @param catalog The catalog the article belongs to.
     * @param article The article that the event happened in.
     * @param type    The type of the event.
     * @param extra   Extra info from the event.
     */
    public void trackArticleEvent(final Catalog catalog, final Article article, final AbstractTracker.Type type, final String extra) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackArticleEvent(catalog, article, type, extra);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Tracks the end of an action in an article.
     * @param catalog The catalog the article belongs to.
     * @param article The article that the action happened in.
     * @param zoomtype The type of the event.
     * @param gesture Extra info from the event.
     */
    public void endArticleEvent(final Catalog catalog, final Article article, final AbstractTracker.Type zoomtype, final String gesture) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackArticleAction(catalog, article, zoomtype, gesture);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Track provisional sign in.
     * @param provisional The Provisional we are signing in.
     * @param email The email the user entered.
     * @param success Result of the sign in.
     */
    public void trackProvisionalSignIn(final Provisional provisional, final String email, final boolean success) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackProvisionalLogin(provisional, email, success);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Track the state of a flag.
     *
     * @param catalog The catalog for which we are tracking the flag.
     * @param state   The current state of the flag. If true it was turned on otherwise it was turned off.
     */
    public void trackCatalogFlag(final Catalog catalog, final boolean state) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackCatalogFlag(catalog, state);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Start tracking full RSS duration.
     *
     * @param item The full RSS item that was opened.
     */
    public void startFullRss(final FullRSS item) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Same start/end rule as articles: a second open before endFullRss is ignored, and
                // only one RSS item is timed at a time.
                if (rssStart == 0) {
                    rssStart = Calendar.getInstance().getTime().getTime();
                    for (AbstractTracker tracker : getTrackers()) {
                        tracker.trackRssView(item);
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Close a full RSS item.
     */
    public void endFullRss(final FullRSS item) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The item passed here is reported with the duration of whichever item started the
                // timer; the two are not compared.
                if (rssStart > 0) {
                    for (AbstractTracker tracker : getTrackers()) {
                        tracker.trackRssDuration(item, (Calendar.getInstance().getTime().getTime() - rssStart) / 1000);
                    }
                    rssStart = 0;
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Shows which type of content and item we are sharing and what the share target was.
     *
     * @param catalog The catalog the shared content belongs to.
     * @param article The article that was shared.
     * @param item    The full RSS item that was shared.
     * @param type    The type of thing that was shared (e.g. article).
     * @param target  The target used for sharing.
     */
    public void trackShare(final Catalog catalog, final Article article, final FullRSS item, final AbstractTracker.Type type, final AbstractTracker.SharingTarget target) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackSharing(catalog, article, item, type, target);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Start tracking catalog duration.
     *
     * @param catalog The catalog that is opened.
     */
    public void startCatalog(final Catalog catalog) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Only one catalog is timed at a time; opening another before endCatalog keeps the
                // first start time.
                if (catalogStart == 0) {
                    catalogStart = Calendar.getInstance().getTime().getTime();
                    for (AbstractTracker tracker : getTrackers()) {
                        tracker.trackCatalogView(catalog);
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Track when a catalog is closed.
     *
     * @param catalog The catalog that is closed.
     */
    public void endCatalog(final Catalog catalog) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                if (catalogStart > 0) {
                    // Computed once before the loop so every tracker gets the same duration in
                    // whole seconds.
                    long duration = (Calendar.getInstance().getTime().getTime() - catalogStart) / 1000;
                    for (AbstractTracker tracker : getTrackers()) {
                        tracker.trackCatalogDuration(catalog, duration);
                    }
                    catalogStart = 0;
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Track when an article is removed from view.
     *
     * @param catalog  The catalog the article belongs to.
     * @param article  The article that was removed from view.
     * @param duration How long the article was up.
     */
    public void trackArticleDuration(final Catalog catalog, final Article article, final long duration) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackArticleDuration(catalog, article, duration);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Track when the state of something that can be flagged is changed.
     *
     * @param state The new state of the flag.
     */
    public void trackStateChange(final boolean state) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackFlag(state);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Track when an ad gets shown in a page.
     *
     * @param catalog  The catalog the ad belongs to.
     * @param ad       The ad that was shown.
     * @param article  The article the ad was shown in.
     * @param position The position of the ad in the page.
     */
    public void trackAdView(final Catalog catalog, final Ad ad, final Article article, final int position) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackAdView(catalog, ad, article, position);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Track how long an ad has been on the screen.
     *
     * @param catalog  The catalog the ad belongs to.
     * @param ad       The ad that has been on screen for this long.
     * @param article  The article the ad is in.
     * @param duration The current duration of the ad.
     */
    public void trackAdTime(final Catalog catalog, final Ad ad, final Article article, final long duration) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackAdDuration(catalog, ad, article, duration);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Track an interaction with an ad and how long it was on screen.
     *
     * @param catalog  The catalog the ad belongs to.
     * @param ad       The ad that was interacted with.
     * @param article  The article the ad is in.
     * @param duration The duration the ad was on screen.
     */
    public void endAdTime(final Catalog catalog, final Ad ad, final Article article, final long duration) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackAdInteraction(catalog, ad, article, duration);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Track hotspots from their enrichments. We track up to hotspot_limit hotspots for each group
     * id.
     *
     * @param catalog     The catalog the hotspots belong to.
     * @param hotspotList The enrichments that represent the hotspots.
     */
    public void trackEnrichments(final Catalog catalog, final List<Enrichment> hotspotList) {
        // An empty or null list does not start a task.
        if (hotspotList != null && hotspotList.size() > 0) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // The limit is read per call from resources; it caps the enrichments sent per
                    // group id, not the total. With a limit of 2 and groups of sizes 3 and 1, 3
                    // enrichments are sent to each tracker.
                    int limit = Application.getAppResources().getInteger(R.integer.hotspot_limit);
                    SparseArray<List<Enrichment>> idArray = groupEnrichmentsById(hotspotList);
                    for (int i = 0; i < idArray.size(); i++) {
                        List<Enrichment> hsList = idArray.get(idArray.keyAt(i));
                        for (AbstractTracker tracker : getTrackers()) {
                            // Entries are taken in list order within each group, so the first
                            // enrichments of a group are the ones kept.
                            for (int c = 0; c < hsList.size() && c < limit; c++) {
                                tracker.trackEnrichmentView(catalog, hsList.get(c));
                            }
                        }
                    }
                    return null;
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Track the closing of an enrichment.
     *
     * @param catalog    The catalog the enrichment is in.
     * @param enrichment The enrichment that was closed.
     */
    public void endEnrichment(final Catalog catalog, final Enrichment enrichment) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackEnrichmentClose(catalog, enrichment);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Track a section entering view.
     *
     * @param catalog  The catalog the section is in.
     * @param section  The section that has entered view.
     * @param position The position of the section in the catalog.
     */
    public void trackSection(final Catalog catalog, final Section section, final int position) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackSectionView(catalog, section, position);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Tracks the duration of a section.
     *
     * @param catalog  The catalog the section is in.
     * @param section  The section that showed for this long.
     * @param position The position of the section in the catalog.
     * @param duration The current duration.
     */
    public void trackSectionTime(final Catalog catalog, final Section section, final int position, final long duration) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackSectionDuration(catalog, section, position, duration);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Track whenever a section is opened.
     *
     * @param catalog The catalog the section belongs to.
     * @param section The section that was opened.
     */
    public void trackSectionOpened(final Catalog catalog, final Section section) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackSectionOpen(catalog, section);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Track the duration of a section.
     *
     * @param catalog  The catalog the section belongs to.
     * @param section  The section that was open.
     * @param duration The time the section was open.
     */
    public void trackSectionDuration(final Catalog catalog, final Section section, final long duration) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                for (AbstractTracker tracker : getTrackers()) {
                    tracker.trackSectionTime(catalog, section, duration);
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Track a zoom, the current and target zoom state, and the method used to reach it.
     *
     * @param catalog      The catalog the zoom was performed in.
     * @param mode         The zoom mode.
     * @param currentScale Current zoom scale.
     * @param currentX     Current zoom left.
     * @param currentY     Current zoom top.
     * @param currentPage  Current page.
     * @param targetScale  The target zoom scale.
     * @param targetX      The target zoom left.
     * @param targetY      The target zoom top.
     * @param targetPage   The target page.
     * @param method       The method used to reach the zoom.
     */
	public void trackZoom(final Catalog catalog, final boolean mode, final int currentScale, final int currentX, final int currentY, final int currentPage, final int targetScale, final int targetX, final int targetY, final int targetPage, final AbstractTracker.ZoomMethod method) {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... voids) {
				for (AbstractTracker tracker : getTrackers()){
					tracker.trackZoom(catalog, mode, currentScale, currentX, currentY, currentPage, targetScale, targetX, targetY, targetPage, method);
				}
				return null;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

    /**
     * Groups by group id, keeping the original list order inside each group. SparseArray keys are
     * sorted, so groups come back in ascending id order rather than first-seen order.
     */
    private SparseArray<List<Enrichment>> groupEnrichmentsById(final List<Enrichment> hotspotList) {
        SparseArray<List<Enrichment>> idArray = new SparseArray<List<Enrichment>>();
        for (Enrichment hs : hotspotList) {
            List<Enrichment> temp = null;
            if (idArray.indexOfKey(hs.getPage()) < 0) {
                temp = new ArrayList<Enrichment>();
                temp.add(hs);
                idArray.put(hs.getPage(), temp);
            } else {
                idArray.get(hs.getPage()).add(hs);
            }
        }
        return idArray;
    }

    /**
     * Removes every tracker directly on the calling thread; tasks already queued will then find an
     * empty list.
     */
    public void clearTrackers() {
        trackers.clear();
    }
}
