/*
 * Caches the views of one library card and the per-row state the adapter needs while the holder is
 * reused for different catalogs. The adapter writes the catalog identity and download flag during
 * binding, starts cover and progress tasks that are stored here, and later reads `catalogId` to
 * discard stale task results and cancels the stored tasks when the view is recycled.
 * `updateToggleIcon` and `setProgress` turn the stored state into the pause/resume icon and
 * progress bar.
 */
package com.velrotor.reader.ui.librarycontent;

import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.utilities.L;

/**
 *
 * Helper class for caching the view holder
 */

public class LibraryViewHolder extends RecyclerView.ViewHolder {
    private static final String TAG = LibraryViewHolder.class.getSimpleName();

    protected String catalogKey;
    /**
     * Compared with the bound catalog in task callbacks, so an image or progress result from a
     * recycled row is dropped rather than drawn on a different catalog.
     */
    protected int catalogId;

    /**
     * Chooses the icon in `updateToggleIcon`; a download button tap flips it only after the
     * background toggle reports success.
     */
    protected boolean downloading = false;
    protected ImageButton autoDeleteButton;
    protected ImageButton toggleDownloadButton;

    protected ProgressBar downloadProgressBar;
    protected RelativeLayout downloadProgressContainer;
    protected LinearLayout imageButtonContainer;

    protected TextView titleView;
    protected TextView dateView;
    protected ProgressBar bookmarkProgressBar;

    protected FrameLayout selectedOverlay;
    public FrameLayout frontPageFeedbackOverlay;
    protected ViewStub selectedDeleteStub;
    /**
     * Kept so `cancelTasks` can stop unfinished work when RecyclerView recycles this holder.
     */
    protected AsyncTask<Void, Void, String> coverTask;
    protected AsyncTask<Void, Void, Integer> progressTask;

    public LibraryViewHolder(View v) {
        super(v);
        autoDeleteButton = (ImageButton) v.findViewById(R.id.library_auto_delete_prevention);
        toggleDownloadButton = (ImageButton) v.findViewById(R.id.library_toggle_download_status);

        downloadProgressBar =
                (ProgressBar) v.findViewById(R.id.library_download_progress_bar);
        downloadProgressContainer =
                (RelativeLayout) v.findViewById (R.id.library_download_progress_container);
        imageButtonContainer = (LinearLayout) v.findViewById(R.id.library_image_button_container);
        // This is inflated only on selection mode
        selectedDeleteStub = (ViewStub) v.findViewById(R.id.stub_library_selected_drawable_for_delete);
        titleView = (TextView) v.findViewById(R.id.library_item_title);
        dateView = (TextView) v.findViewById(R.id.library_item_date);

        frontPageFeedbackOverlay = (FrameLayout) v.findViewById(R.id.library_item_frontpage_feedback_overlay);
        selectedOverlay = (FrameLayout) v.findViewById(R.id.overlay_for_displaying_selected_to_delete);
    }

    public int getCatalogId() {
        return catalogId;
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    public void updateToggleIcon() {
        if (downloading) {
            toggleDownloadButton.setImageResource(R.drawable.ic_pause_library);
        } else {
            toggleDownloadButton.setImageResource(R.drawable.ic_resume_library);
        }
    }

    public void setDownloadProgressVisible(boolean visible) {
        downloadProgressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets max before progress so the value is measured against the right total; for example, done
     * 10 and total 40 shows a quarter-full bar, while done 40 and total 40 hides the container.
     */
    public void setProgress(int done, int total) {
        if (downloadProgressBar != null) {
            L.debug(TAG, "Setting progress " + done + " with total " + total + " for catalog" + getCatalogId());
            downloadProgressBar.setMax(total);
            downloadProgressBar.setProgress(done);
            // At completion the container is hidden, not removed from the button container,
            // so later visibility changes on this holder can show it again.
            if (done == total) {
                L.debug(TAG, "Removing download progress bar");
                downloadProgressContainer.setVisibility(View.GONE);
            }
        }
    }
}
