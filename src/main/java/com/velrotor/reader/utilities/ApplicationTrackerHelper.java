/*
 * Counts started activities to tell when the app is in the foreground, and reports a session start
 * for each activity start and a session end once the count falls to zero. The version code stored
 * at the last tracked start tells first launches and upgrades apart.
 */
package com.velrotor.reader.utilities;

import android.os.Handler;

import com.velrotor.reader.Application;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;

// Starts and ends tracking sessions with the TrackingUtilities through a handler.
// Both are triggered with a two second delay, so a pending session end is cancelled
// when another activity starts in the meantime.
public class ApplicationTrackerHelper {

  private static final String TAG = ApplicationTrackerHelper.class.getSimpleName();

  private static ApplicationTrackerHelper instance;

  private int activityCount = 0;
  /**
   * Read once in the constructor, so every start within one process reports the same firstLaunch
   * and versionChanged values even after the preference has been updated.
   */
  private final int latestTrackedVersionCode;
  private final Handler handler;
  private Runnable pendingRunnable;


  private ApplicationTrackerHelper() {
    handler = new Handler();
    latestTrackedVersionCode = ReaderPreferenceUtilities.getInt("latest_tracked_version_code", 0);
  }

  public static ApplicationTrackerHelper getInstance() {
    if (instance == null) {
      synchronized (ApplicationTrackerHelper.class) {
        if (instance == null)
          instance = new ApplicationTrackerHelper();
      }
    }
    return instance;
  }

  public void onActivityStarted(final AbstractTracker.StartingMethods startingMethod) {
    // 0 is the default when nothing is stored, so a first launch also counts as a version change.
    final boolean firstLaunch = latestTrackedVersionCode == 0;
    final int currentVersionCode = Application.getVersionCode();
    final boolean versionChanged = latestTrackedVersionCode != currentVersionCode;
    if (versionChanged) {
      ReaderPreferenceUtilities.putInt("latest_tracked_version_code", currentVersionCode);
    }

    activityCount++;

    // Only the session-end runnable is kept in pendingRunnable, so this cancels a pending end; the
    // start runnable posted below is not kept.
    if (pendingRunnable != null)
      handler.removeCallbacks(pendingRunnable);
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        TrackingUtilities.getInstance().startSession(firstLaunch, startingMethod, versionChanged);
      }
    }, 2000);
  }

  public void onActivityStopped() {
    activityCount--;

    if (activityCount < 1) { // If < 1 then this application is not visible to the user.
      // Clamped so that an extra stop can't push the count negative and make isInForeground report
      // false after a later start.
      activityCount = 0;
      if (pendingRunnable != null)
        handler.removeCallbacks(pendingRunnable);

      pendingRunnable = new Runnable() {
        @Override
        public void run() {
          TrackingUtilities.getInstance().endSession();
        }
      };
      handler.postDelayed(pendingRunnable, 2000);
    }
  }

  public boolean isInForeground() {
    return activityCount > 0;
  }
}
