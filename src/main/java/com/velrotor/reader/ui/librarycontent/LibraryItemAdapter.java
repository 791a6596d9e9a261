package com.velrotor.reader.ui.librarycontent;

import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.model.content.AbstractCatalogData;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.Authenticate;
import com.velrotor.reader.model.network.DownloadInfo;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.LibraryActivity;
import com.velrotor.reader.ui.LibraryCoverImageCardHelper;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.UIHelper;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AspectImageView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * LibraryItemAdapter is used to cache layout and bind data to the library RecyclerView
 *
 */
public class LibraryItemAdapter extends RecyclerView.Adapter {
    private static final String TAG = LibraryItemAdapter.class.getSimpleName();
    protected final List<Catalog> catalogs;
    protected final HashMap<Long, TopStoryCoverData> topStoryCovers;
    protected ArrayList<Integer> selectedPositions = new ArrayList<>();
    protected Storage storage;
    protected LibraryCallBackInterface callback;
    private String errorMessage;
    private boolean inSelectionMode;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        bindViewHolder((LibraryViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        LibraryViewHolder viewHolder = (LibraryViewHolder) holder;
        cancelTasks(viewHolder);
    }

    /**
     * Mechanism to have some feedback to the activity that this view should be notified
     */
    public interface LibraryCallBackInterface {
        void onCoverClick(Catalog catalog, ImageView anchorImage);
        void onCatalogClick(Catalog catalog, String refId);
        void onStateChanged(LibraryActivity.StateOfLibrary newState);
        void onCatalogsRemoved(ArrayList<Catalog> removedCatalogs);
        void onSelectionCleared();
    }

    /**
     * The caller's selectedPositions list is kept, not copied, so selection survives re-creation
     * of the adapter; a non-empty list starts the adapter in selection mode.
     */
    public LibraryItemAdapter(List<Catalog> catalogs, HashMap<Long, TopStoryCoverData> topStoryCovers, ArrayList<Integer> selectedPositions) {
        this.catalogs = catalogs;
        this.topStoryCovers = topStoryCovers;
        storage = Storage.getStorage();
        this.selectedPositions = selectedPositions;
        inSelectionMode = selectedPositions.size() > 0;

        // Stable ids let RecyclerView keep views matched to catalogs across notifyItemRemoved and
        // notifyItemChanged; getItemId must stay consistent with this.
        setHasStableIds(true);
    }

    /**
     * Used to initialize the callback interface.
     */
    public void setCallback(LibraryCallBackInterface context) {
        this.callback = context;
    }

    /**
     * Cancels with false, so running background work is not interrupted; each task's own
     * isCancelled check in its post-execute step is what stops stale results reaching a recycled
     * view.
     */
    public void cancelTasks(LibraryViewHolder viewHolder) {
        // If task is still running cancel it
        AsyncTask<Void, Void, String> coverTask = viewHolder.coverTask;
        if (coverTask != null && coverTask.getStatus() != AsyncTask.Status.FINISHED && !coverTask.isCancelled()) {
            coverTask.cancel(false);
        }
        AsyncTask<Void, Void, Integer> progressTask = viewHolder.progressTask;
        if (progressTask != null && progressTask.getStatus() != AsyncTask.Status.FINISHED && !progressTask.isCancelled()) {
            progressTask.cancel(false);
        }
    }

    public LibraryViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        LibraryViewHolder viewHolder;

        if (viewType == 2) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_cover_image_overlay_cardview, parent, false);
            viewHolder = new LibraryCoverImageViewHolder(v);
        } else if (viewType == 3){
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_cover_image_top_bottom_cardview, parent, false);
            viewHolder = new LibraryCoverImageViewHolder(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_front_page_cardview, parent, false);
            viewHolder = new LibraryFrontPageViewHolder(v);
        }
        return viewHolder;
    }

    /**
     * View types are 1 (front page card), 2 (cover image overlay) and 3 (cover image top/bottom).
     * Types 2 and 3 are only chosen when a cover entry exists for the catalog, so binding can rely
     * on cover data being looked up for those holders.
     */
    @Override
    public int getItemViewType(int position) {
        // 1: front page card, 2: cover image overlay card, 3: cover image top/bottom card
        int viewType = 1;

        if (topStoryCovers != null && topStoryCovers.size() != 0) {
            Catalog catalog = catalogs.get(position);
            TopStoryCoverData coverData = topStoryCovers.get(catalog.getCatalogId());

            if (coverData != null) {
                Image coverImage = coverData.getImage();
                // Covers taller than 1.2 times their width use the overlay card; for a 1000 px
                // wide image, a height above 1200 gives type 2, otherwise type 3.
                return coverImage.getHeight() > coverImage.getWidth() * 1.2F ? 2 : 3;
            }
        }
        return viewType;
    }

    /**
     * Every bind resets all per-row state, including listeners and the progress view, because
     * holders are reused across positions and would otherwise show the previous catalog's state.
     */
    public void bindViewHolder(LibraryViewHolder holder, int position) {
        final Catalog catalog = catalogs.get(position);
        // catalogId is recorded first so async callbacks started below can compare it with their
        // own catalog and ignore results after the holder is rebound.
        holder.catalogKey = catalog.getCustomer();
        holder.catalogId = catalog.getCatalog();

        // Setup download progress
        setDownloadProgressVisible(holder, false);
        bindDownloadState(holder, catalog);

        // Setup auto delete prevention UI state
        if (!"0".equals(ReaderPreferenceUtilities.getStringOrDefault("auto_delete", Application.getAppResources().getString(R.string.auto_delete_default_value)))) {
            holder.autoDeleteButton.setVisibility(View.VISIBLE);
            updateAutoDeleteIcon(holder, catalog);
        } else {
            holder.autoDeleteButton.setVisibility(View.GONE);
        }

        // Setup bookmark
        if (holder.bookmarkProgressBar != null) {
            holder.bookmarkProgressBar.setMax(catalog.getPages());
            int savedBookmarkedPage = catalog.getBookmarkPage(Catalog.Bookmark.Page);
            // A bookmark of 0 or less resets the bar's progress to 0.
            if (savedBookmarkedPage > 0) {
                holder.bookmarkProgressBar.setProgress(savedBookmarkedPage);
            } else {
                holder.bookmarkProgressBar.setProgress(0);
            }
        }

        // Setup title and date
        holder.titleView.setText(catalog.getCleanTitle());
        holder.dateView.setText(
                DateHelper.formatYYYYMMDD(
                        catalog.getPublished(),
                        Application.getAppResources().getString(R.string.library_date)
                )
        );

        // Catalog selection
        bindLongClickListener(holder);
        bindAutoDeleteButton(holder, catalog);
        updateSelectedOverlay(holder);

        if (holder instanceof LibraryFrontPageViewHolder) {
            final LibraryFrontPageViewHolder frontPageHolder = (LibraryFrontPageViewHolder) holder;
            loadFrontPage(frontPageHolder, catalog);
            holder.frontPageFeedbackOverlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!inSelectionMode) {
                        callback.onCoverClick(catalog, frontPageHolder.frontPageImage);
                    } else {
                        toggleSelection(frontPageHolder);
                    }
                }
            });
        } else if (holder instanceof LibraryCoverImageViewHolder) {
            final LibraryCoverImageViewHolder coverImageHolder = (LibraryCoverImageViewHolder) holder;
            LibraryCoverImageCardHelper cardViewHelper = new LibraryCoverImageCardHelper(catalog);
            // The cover entry may be null; the overlay click then does nothing outside selection
            // mode.
            final TopStoryCoverData data = topStoryCovers.get(catalog.getCatalogId());
            cardViewHelper.bindCoverImage(data, coverImageHolder);
            holder.frontPageFeedbackOverlay.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view){
                    if (!inSelectionMode) {
                        if (data != null) {
                            callback.onCatalogClick(catalog, data.getRefId());
                        }
                    } else {
                        toggleSelection(holder);
                    }
                }
            });
            // When cover view click is enabled:
            if (coverImageHolder.frontPageImage != null) {
                coverImageHolder.frontPageImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!inSelectionMode) {
                            callback.onCoverClick(catalog, coverImageHolder.frontPageImage);
                        } else {
                            toggleSelection(holder);
                        }
                    }
                });
                coverImageHolder.frontPageImage.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        if (!inSelectionMode) {
                            enterSelectionMode(false);
                        }
                        // Unlike the overlay long click, this toggles even when already in
                        // selection mode.
                        toggleSelection(holder);
                        // Must return true, otherwise onClick will also be called
                        return true;
                    }
                });
            }
        }
    }

    // Selection and related methods

    // Display correct overlay when selected or not
    protected void updateSelectedOverlay(LibraryViewHolder holder) {
        if (selectedPositions.contains(holder.getAdapterPosition())) {
            holder.selectedOverlay.setForeground(new ColorDrawable(Application.getAppResources().getColor(R.color.light_grey_transparent)));
            holder.selectedDeleteStub.setVisibility(View.VISIBLE);
        } else {
            holder.selectedOverlay.setForeground(null);
            holder.selectedDeleteStub.setVisibility(View.GONE);
        }
    }

    /**
     * Status 192 marks the catalog as downloading and 200 as finished; progress is only computed
     * for downloads not at 200. The download button is bound whether or not download info exists.
     */
    public void bindDownloadState(LibraryViewHolder holder, Catalog catalog) {
        DownloadInfo download = new DownloadManager().getDownloadInfo(catalog.getCustomer(), catalog.getCatalog());
        if (download != null) {
            holder.downloading = (download.status == DownloadInfo.STATUS_RUNNING);

            if (download.status != DownloadInfo.STATUS_SUCCESS){
                // We only do it if catalog is not completely downloaded
                holder.progressTask = new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... params) {
                        return countMissingPages(params);
                    }

                    @Override
                    protected void onPostExecute(Integer missingPagesSize) {
                        updateProgressFromCount(missingPagesSize);
                    }

                    // Runs off the main thread since finding missing pages may touch storage.
                    protected Integer countMissingPages(Void... params) {
                        return catalog.getMissingPages().size();
                    }

                    protected void updateProgressFromCount(Integer missingPageCount) {
                        // Progress is shown only if the task survived recycling, the holder still
                        // shows this catalog, and pages are missing; for 40 pages with 10 missing
                        // the bar shows 30 of 40.
                        if (!isCancelled() && holder.catalogId == catalog.getCatalog() && missingPageCount > 0) {
                            int pages = catalog.getPages();
                            int doneDownloading = pages - missingPageCount;
                            updateProgress(holder, doneDownloading, pages);
                            setDownloadProgressVisible(holder, true);
                            holder.updateToggleIcon();
                        }
                    }
                };
                // Progress counting runs on the serial executor, one catalog at a time, while
                // cover loading uses the thread pool.
                holder.progressTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
            }
        } else {
            holder.downloading = false;
        }
        bindDownloadButton(holder, catalog);
    }

    private void updateProgress(LibraryViewHolder holder, int value, int max) {
        holder.downloadProgressBar.setMax(max);
        holder.downloadProgressBar.setProgress(value);
    }

    private void setDownloadProgressVisible(LibraryViewHolder holder, boolean visible) {
        holder.downloadProgressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the front page into the given holder. If the async task responsible for loading the
     * front page is taking too long, the specified catalog might have changed. This is a problem
     * if the front page returned is no longer associated with the correct catalog. To avoid this,
     * we only set the front page if the current catalog is the same as the one the given holder
     * had sent an async call for.
     *
     * @param holder the holder the front page is to be associated with
     * @param catalog the catalog the front page covers
     */
    @SuppressWarnings("unchecked")
    void loadFrontPage(final LibraryFrontPageViewHolder holder, final Catalog catalog) {
        // Provide hint of how big the view should be
        holder.frontPageImage.setAspectRatioFromSize(catalog.getWidth(), catalog.getHeight());
        // Set a placeholder until image is loaded or not
        holder.frontPageImage.setImageResource(R.drawable.card_front_page_placeholder);

        holder.coverTask = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                return resolveFrontPagePath(params);
            }

            @Override
            protected void onPostExecute(String frontPagePath) {
                showFrontPage(frontPagePath);
            }

            // Page 1's thumbnail is used as the front page image.
            protected String resolveFrontPagePath(Void... params) {
                if (!isCancelled()) {
                    String thumbnailPath = catalog.getThumbnailPath(1);
                    return Application.getAppResources().getString(R.string.file_absolute_path, storage.getFile(thumbnailPath).getAbsolutePath());
                }
                return null;
            }

            protected void showFrontPage(String frontPagePath) {
                // Skipped when cancelled or when the holder now shows another catalog, so a late
                // result cannot paint the wrong cover.
                if (!isCancelled() && holder.catalogId == catalog.getCatalog()) {
                    Glide.with(Application.getAppContext()).load(frontPagePath).placeholder(R.drawable.card_front_page_placeholder).into(holder.frontPageImage);
                }
            }
        };

        holder.coverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only starts selection mode; a long press while already selecting does nothing except consume
     * the event.
     */
    void bindLongClickListener(final LibraryViewHolder holder) {
        holder.frontPageFeedbackOverlay.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (!inSelectionMode) {
                    enterSelectionMode(false);
                    toggleSelection(holder);
                }
                return true;
            }
        });

    }

    public void enterSelectionMode(boolean edit){
        inSelectionMode = true;
        // The edit flag picks LOCKED_DELETING over DELETING for the activity's state.
        callback.onStateChanged(edit ? LibraryActivity.StateOfLibrary.LOCKED_DELETING : LibraryActivity.StateOfLibrary.DELETING);
    }

    /**
     * Removing from the highest position down keeps lower positions valid; removing position 2
     * before 5 would make 5 point at the next catalog.
     */
    public void deleteSelected() {
        ArrayList<Catalog> removedCatalogs = new ArrayList<>();
        // Sort and walk backwards so we delete items with highest positions first.
        // This is needed because we also remove the catalogs from the list we are iterating
        Collections.sort(selectedPositions);
        for (int positionToRemove = selectedPositions.size() - 1; positionToRemove >= 0; positionToRemove--) {
            int pos = selectedPositions.get(positionToRemove);
            removedCatalogs.add(catalogs.remove(pos));
            notifyItemRemoved(pos);
        }
        callback.onCatalogsRemoved(removedCatalogs);
        // Selection is replaced by a fresh list, so a list obtained earlier from
        // getSelectedPositions is no longer the adapter's.
        selectedPositions = new ArrayList<>();
    }

    public void selectAll() {
        for (int i = 0; i < catalogs.size(); i++) {
            // Catalogs marked available are the ones protected from auto delete and are never
            // added.
            if (!selectedPositions.contains(i) && !catalogs.get(i).isAvailable()) { // Skip catalogs protected from auto delete
                selectedPositions.add(i);
                notifyItemChanged(i);
            }
        }
    }

    public void clearSelection() {
        // The old list is kept so the rows it held can be redrawn unselected after the field is
        // replaced.
        List<Integer> clone = selectedPositions;
        selectedPositions = new ArrayList<>();
        for(Integer id:clone){
            notifyItemChanged(id);
        }
    }

    /**
     * Toggles whether or not a view is selected to delete
     *
     * @param holder The ViewHolder to check for selection on
     */
    void toggleSelection(LibraryViewHolder holder) {
        if (!selectedPositions.contains(holder.getAdapterPosition())) {
            selectedPositions.add(holder.getAdapterPosition());
        } else {
            // Cast to Integer so remove deletes the value, not the element at that index.
            selectedPositions.remove((Integer) holder.getAdapterPosition());
        }
        updateSelectedOverlay(holder);
        // Deselecting the last row ends selection through the callback, and clearSelection
        // refreshes the remaining rows.
        if (selectedPositions.size() == 0) {
            callback.onSelectionCleared();
            clearSelection();
        }
    }

    public ArrayList<Integer> getSelectedPositions() {
        return selectedPositions;
    }

    /**
     * Add a click listener to a download button on a view holder, which allows the catalog to be
     * toggled between downloading and paused state.
     *
     * @param holder the holder containing the UI needed for downloading the catalogs
     * @param catalog the catalog the holder contains UI for
     */
    private void bindDownloadButton(final LibraryViewHolder holder, final Catalog catalog) {
        holder.toggleDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View itemView) {
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        return toggleDownload(voids);
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        onToggleDone(success);
                    }

                    protected Boolean toggleDownload(Void... voids) {
                        // When the row is marked downloading, the button queues the catalog
                        // through queueDownload; otherwise downloadCatalog starts or resumes it.
                        if (holder.downloading) {
                            new DownloadManager().queueDownload((AbstractCatalogData) catalog);
                            return true;
                        } else {
                            return downloadCatalog(catalog);
                        }
                    }

                    protected void onToggleDone(Boolean success) {
                        if (success) {
                            // The flag flips only on success, so a failed toggle keeps the
                            // previous icon.
                            holder.downloading = !holder.downloading;
                            holder.updateToggleIcon();
                        } else {
                            // errorMessage is shared across rows and consumed here; an empty or
                            // null message falls back to the generic download error text.
                            String msg = !TextUtils.isEmpty(errorMessage) ? errorMessage : ResourcesUtilities.getString(R.string.error_downloading);
                            errorMessage = null;

                            Toast.makeText(holder.toggleDownloadButton.getContext(), msg, Toast.LENGTH_SHORT).show();
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    /**
     * Try to download the given catalog, or resume downloading. If an incomplete download
     * exists, it is put on the queue again. Otherwise the catalog is authenticated and then
     * updated and enqueued.
     * @param catalog the catalog to be downloaded
     * @return true if the download was successful (or the catalog was queued), else false
     */
    private Boolean downloadCatalog(Catalog catalog) {
        DownloadManager downloadManager = new DownloadManager();

        DownloadInfo downloadInfo = downloadManager.getDownloadInfo(catalog.getCustomer(), catalog.getCatalog());
        // An existing download not at status 200 is requeued without authenticating again.
        if (downloadInfo != null && downloadInfo.status != DownloadInfo.STATUS_SUCCESS) {
            // Download exists, but is incomplete, put it on the queue.
            return downloadManager.requeueDownload((AbstractCatalogData) catalog);
        } else {
            // Authenticate, then update and enqueue the catalog
            try {
                AuthenticateResponse authenticateResponse = Authenticate.authenticateCatalog(catalog);
                if (authenticateResponse != null && authenticateResponse.getError() == null) {
                    return downloadManager.updateCatalog(catalog, authenticateResponse,
                                             false,
                                             true);
                }
                // A null response leaves an empty message, which falls back to the generic error
                // text. An IOException leaves any earlier message as is and returns false.
                errorMessage = authenticateResponse != null ? authenticateResponse.getMessage() : "";
            } catch (IOException ie) {
                L.error(TAG, ie.getMessage(), ie);
            }
        }
        return false;
    }
    /**
     * Sets up auto delete prevention button on each card view so that each row has a button for setting/unsetting auto delete prevention
     *
     * @param holder   the ViewHolder which should contain auto delete prevention button
     * @param catalog the catalog corresponding to the row above which the auto delete prevention button will be
     */
    void bindAutoDeleteButton(final LibraryViewHolder holder, final Catalog catalog) {
        holder.autoDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Set for the in memory object
                catalog.setAvailable(!catalog.isAvailable());

                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... voids) {
                        return saveAutoDelete(voids);
                    }

                    @Override
                    protected void onPostExecute(Boolean success) {
                        onAutoDeleteSaved(success);
                    }

                    protected Boolean saveAutoDelete(Void... voids) {
                        DatabaseHelper databaseHelper = DatabaseHelper.getInstance();
                        return databaseHelper.updateStar(catalog);
                    }

                    protected void onAutoDeleteSaved(Boolean success) {
                        super.onPostExecute(success);
                        if (success) {
                            updateAutoDeleteIcon(holder, catalog);

                            // Only show toast if auto delete is prevented
                            if (catalog.isAvailable()) {
                                Toast.makeText(v.getContext(), R.string.autoDeletePrevented, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        });
    }

    void updateAutoDeleteIcon(LibraryViewHolder holder, Catalog catalog) {
        holder.autoDeleteButton.setImageResource(
                catalog.isAvailable() ? R.drawable.ic_lock_white_24dp : R.drawable.ic_lock_open_white_24dp);
        UIHelper.applyThemeAccentFilter(holder.autoDeleteButton.getDrawable());
    }

    @Override
    public int getItemCount() {
        return catalogs.size();
    }

    @Override
    public long getItemId(int position) {
        Catalog catalog = catalogs.get(position);
        String customer = catalog.getCustomer();
        // Combines catalog number and customer into the stable id; different pairs can produce the
        // same value.
        return catalog.getCatalog() * 31 + customer.hashCode();
    }

    /**
     * Frontpage view (version 1 of layout)
     */
    public static class LibraryFrontPageViewHolder extends LibraryViewHolder {
        AspectImageView frontPageImage;

        public LibraryFrontPageViewHolder(View v){
            super(v);
            frontPageImage = (AspectImageView) v.findViewById(R.id.library_item_frontpage);
        }

    }

    /**
     * Holder for cover story view (version 2 and 3 of layout)
     */
    public static class LibraryCoverImageViewHolder extends LibraryViewHolder {
        public final ImageView imageView;
        public final TextView headlineView;
        public final AspectImageView frontPageImage;

        public LibraryCoverImageViewHolder(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.image);
            headlineView = (TextView) view.findViewById(R.id.headline);
            frontPageImage = (AspectImageView) view.findViewById(R.id.front_page_image);
        }

    }

    /**
     * Leaving selection mode also clears every selected row.
     */
    public void setSelectionMode(boolean inSelectionMode) {
        this.inSelectionMode = inSelectionMode;
        if (!this.inSelectionMode) {
            this.clearSelection();
        }
    }

}
