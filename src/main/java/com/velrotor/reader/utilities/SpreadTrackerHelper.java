/*
 * Tracks time spent in one catalog and on its pages for TrackingUtilities. A visible count decides
 * when the catalog ends. For pages, shownTimes keeps the time each page was reported until the
 * page is hidden, and then the elapsed seconds are reported. Shows and hides are both delayed two
 * seconds, so a hide followed by a show within that time keeps the page's timing running.
 */
package com.velrotor.reader.utilities;

import android.os.Handler;

import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Section;

import java.util.HashMap;
import java.util.Iterator;

// Starts and ends catalog and section tracking with the TrackingUtilities through a handler.
// Each is triggered with a two second delay, so a pending end is cancelled when the
// catalog or page is shown again in the meantime.
public class SpreadTrackerHelper {

  private static SpreadTrackerHelper instance;

  private Catalog catalog;
  private int visibleCount = 0;

  private Runnable pendingRunnable = null;

  /**
   * Maps a page number to the wall-clock time in ms when trackSection was reported; a page present
   * here is not reported again until its hide removes it.
   */
  private final HashMap<Integer, Long> shownTimes = new HashMap<Integer, Long>();
  /**
   * Holds only hide runnables, keyed by page; show runnables are posted without being kept.
   */
  private final HashMap<Integer, Runnable> pendingPageRunnables = new HashMap<Integer, Runnable>();
  private final Handler handler = new Handler();

  private SpreadTrackerHelper(Catalog catalog) {
    this.catalog = catalog;
  }

  /**
   * A call with a different catalog replaces the helper with a fresh one that has a zero count and
   * empty maps.
   */
  public static SpreadTrackerHelper getInstance(Catalog catalog) {
    if (instance == null || !catalog.equals(instance.getCatalog())) {
      synchronized (SpreadTrackerHelper.class) {
        if (instance == null || !catalog.equals(instance.getCatalog())) {
          instance = new SpreadTrackerHelper(catalog);
        }
      }
    }
    return instance;
  }

  public static boolean isActiveFor(Catalog catalog) {
    return instance != null && catalog != null && catalog.equals(instance.getCatalog());
  }

  public void onStart() {
    visibleCount++;

    if (pendingRunnable != null)
      handler.removeCallbacks(pendingRunnable);
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        TrackingUtilities.getInstance().startCatalog(catalog);
      }
    }, 2000);
  }

  public void onStop() {
    visibleCount--;

    if (visibleCount < 1) { // If < 1 then this spread is not visible to the user.
      // Clamped so that an extra stop can't leave the count negative.
      visibleCount = 0;
      if (pendingRunnable != null)
        handler.removeCallbacks(pendingRunnable);

      pendingRunnable = new Runnable() {
        @Override
        public void run() {
          TrackingUtilities.getInstance().endCatalog(catalog);
        }
      };
      handler.postDelayed(pendingRunnable, 2000);
    }
  }

  public void onPageShown(final Section section, final int page) {
    // Page 0 and negative pages are ignored by both show and hide.
    if (page > 0) {
      Runnable runnable = pendingPageRunnables.get(page);
      // Cancelling the pending hide lets a page that is hidden and shown again within two seconds
      // keep its original start time.
      if (runnable != null)
        handler.removeCallbacks(runnable);
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          synchronized (shownTimes) {
            if (page > 0 && !shownTimes.containsKey(page)) {
              TrackingUtilities.getInstance().trackSection(catalog, section, page);
              shownTimes.put(page, System.currentTimeMillis());
            }
          }
        }
      }, 2000);
    }
  }

  public void onPageHidden(final Section section, final int page) {
    if (page > 0) {
      Runnable runnable = pendingPageRunnables.get(page);
      if (runnable != null)
        handler.removeCallbacks(runnable);

      pendingPageRunnables.put(page, new Runnable() {
        @Override
        public void run() {
          synchronized (shownTimes) {
            Iterator<Integer> iter = shownTimes.keySet().iterator();
            // Entries are removed through the iterator, which keeps the walk over the key set
            // valid.
            while (iter.hasNext()) {
              int trackedPage = iter.next();
              if (page > 0 && page == trackedPage) {
                Long startTime = shownTimes.get(page);
                // Whole seconds, truncated: 7900 ms gives 7.
                long duration = (System.currentTimeMillis() - startTime) / 1000;
                TrackingUtilities.getInstance().trackSectionTime(catalog, section, page, duration);
                iter.remove();
              }
            }
          }
        }
      });
      handler.postDelayed(pendingPageRunnables.get(page), 2000);
    }
  }

  public Catalog getCatalog() {
    return catalog;
  }
}
