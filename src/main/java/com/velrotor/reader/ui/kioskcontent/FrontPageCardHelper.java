/*
 * Binds one issue cover card and handles taps on it. bindCard fills title, date, cover image and a
 * lazily inflated downloaded badge, then attaches a CoverClickListener and, when the layout has
 * the button, an ArticlesClickListener. Both listeners look up the stored Catalog in an AsyncTask
 * and, back on the main thread, either open it or hand the Provisional to
 * activity.downloadCatalog. A bookmarked cover skips the lookup and opens a grid of its folder.
 * When the new-version prompt is enabled and the stored spread version is older, a dialog lets the
 * user delete and re-download or keep the current copy.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewStub;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.model.network.DownloadManager;
import com.velrotor.reader.ui.ArticlesActivity;
import com.velrotor.reader.ui.GridActivity;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.android.SystemUtil;
import com.velrotor.reader.view.images.GlideHelper;

public class FrontPageCardHelper {
    private final Provisional provisional;
    private BaseActivity activity;

    public FrontPageCardHelper(BaseActivity activity, Provisional provisional) {
        this.activity = activity;
        this.provisional = provisional;
    }

    public void bindCard(final FrontPageCardViewHolder holder, boolean showArticlesButton) {
        holder.image.setAspectRatioFromSize(provisional.getWidth(), provisional.getHeight());

        // Text
        if (holder.text != null) {
            holder.text.setText(provisional.getCleanTitle());
        }

        if (holder.dateText != null) {
            holder.dateText.setText(DateHelper.formatYYYYMMDD(provisional.getPublished(), Application.getAppResources().getString(R.string.cover_card_date)));
            // Bookmarked items hide the date; visibility is set both ways on every bind because
            // holders are reused.
            holder.dateText.setVisibility(provisional.getBookmarked() ? View.GONE : View.VISIBLE);
        }

        // Integer.MIN_VALUE for both sides is Glide's original-size marker, so the cover is
        // decoded at full size rather than the view's size; the application context ties the
        // request to the application lifecycle instead of the activity's.
        Glide.with(Application.getAppContext())
                .load(provisional.getVersionedImageUrl())
                .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                .error(R.drawable.card_front_page_placeholder)
                .diskCacheStrategy(GlideHelper.getDefaultOption())
                .into(holder.image);

        View badge = (View) holder.placeholderCard.getTag(R.id.stub_new_badge);
        // A ViewStub can be inflated only once, so the inflated badge is kept as a tag on the card
        // and reused when the holder is rebound.
        if (badge == null && provisional.getDownloaded()) {
            ViewStub stub = (ViewStub) holder.placeholderCard.findViewById(R.id.stub_new_badge);
            if (stub != null) {
                badge = stub.inflate();
                holder.placeholderCard.setTag(R.id.stub_new_badge, badge);
            }
        }
        if (badge != null) {
            badge.setVisibility(provisional.getDownloaded() ? View.VISIBLE : View.GONE);
        }

        // Setup clicklistener
        holder.placeholderCard.setOnClickListener(new CoverClickListener(activity, provisional, badge));

        // Articles button (optional)
        if(holder.articlesButton != null) {
            holder.articlesButton.setOnClickListener(new ArticlesClickListener(activity, provisional));
            holder.articlesButton.setVisibility(showArticlesButton ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Opens the issue's article list when the stored catalog is fully downloaded, otherwise asks
     * the activity to download it; the database lookup runs in an AsyncTask so it stays off the
     * main thread.
     */
    private static class ArticlesClickListener implements View.OnClickListener {
        private Provisional provisional;
        private BaseActivity activity;

        public ArticlesClickListener(BaseActivity activity, Provisional provisional) {
            this.activity = activity;
            this.provisional = provisional;
        }

        @Override
        public void onClick(View v) {
            // Progress is shown before the task starts and hidden here only on the article-list
            // path; the download path leaves it on.
            activity.setProgressVisible(true);
            new AsyncTask<Void, Void, Catalog>() {

                // Written in doInBackground and read in onPostExecute; AsyncTask makes values set
                // on the worker thread visible to onPostExecute.
                public boolean fullyDownloaded;

                @Override
                protected Catalog doInBackground(Void... voids) {

                    Catalog catalog = DatabaseHelper.getInstance().getCatalog(provisional.getCustomer(), provisional.getCatalog());

                    fullyDownloaded = catalog != null && catalog.isFullyDownloaded();

                    if (catalog != null && fullyDownloaded) {
                        catalog.copyAuthenticateResponse(provisional);
                    }

                    return catalog;
                }

                @Override
                protected void onPostExecute(Catalog catalog) {
                    // fullyDownloaded is true only for a non-null catalog, so the getters below
                    // never see null; a missing or partial catalog takes the download path.
                    if (fullyDownloaded) {
                        Intent intent = new Intent(activity, ArticlesActivity.class);
                        intent.putExtra("extra_customer", catalog.getCustomer());
                        intent.putExtra("extra_catalog_id", catalog.getCatalog());
                        activity.startActivityForResult(intent, 1002);
                        activity.setProgressVisible(false);
                    } else {
                        activity.downloadCatalog(provisional, "", false, 0);
                    }
                }
            }.execute();
        }
    }

    /**
     * Handles taps on the cover: bookmarked items open a grid, others go through the catalog
     * lookup built by createCatalogTask. The protected methods can be overridden by a subclass to
     * change the lookup, prompt or delete steps.
     */
    public static class CoverClickListener implements View.OnClickListener {
        private final Provisional provisional;
        private final BaseActivity activity;
        /**
         * The badge bindCard had when it made this listener; null when none was inflated, and only
         * read to hide it after the user chooses to re-download.
         */
        private final View badgeView;

        public CoverClickListener(BaseActivity activity, Provisional provisional, View badgeView) {
            this.provisional = provisional;
            this.activity = activity;
            this.badgeView = badgeView;
        }

        @Override
        public void onClick(View view) {
            if (provisional.getBookmarked()) {
                startGridActivityForResult();
            } else {
                AsyncTask<Void, Void, Catalog> loadCatalogTask = createCatalogTask();
                loadCatalogTask.execute();
            }
        }

        protected AsyncTask<Void, Void, Catalog> createCatalogTask() {
            return new AsyncTask<Void, Void, Catalog>() {

                public boolean fullyDownloaded;

                @Override
                protected void onPreExecute() {
                    activity.setProgressVisible(true);
                }

                @Override
                protected Catalog doInBackground(Void... voids) {
                    return loadCatalog(voids);
                }

                @Override
                protected void onPostExecute(Catalog catalog) {
                    onCatalogLoaded(catalog);
                }

                protected Catalog loadCatalog(Void... voids) {
                    Catalog catalog = DatabaseHelper.getInstance().getCatalog(provisional.getCustomer(), provisional.getCatalog());

                    fullyDownloaded = catalog != null && catalog.isFullyDownloaded();

                    if (catalog != null && fullyDownloaded) {
                        catalog.copyAuthenticateResponse(provisional);
                    }

                    return catalog;
                }

                protected void onCatalogLoaded(Catalog catalog) {
                    if (fullyDownloaded) {
                        // The prompt appears only when the use_new_version_download_prompt
                        // resource is true and needsUpdate holds; otherwise a fully downloaded
                        // catalog opens at once in SpreadActivity.
                        if (Application.getAppResources().getBoolean(R.bool.use_new_version_download_prompt) &&
                                needsUpdate(catalog)) {
                            showDownloadPrompt(catalog);
                        } else {
                            SpreadActivity.start(activity, catalog, provisional, 0, 1003);
                            // The hosting activity is finished after the start only when
                            // SystemUtil.visualProsAvailable() returns true; progress is hidden in
                            // both cases.
                            if (SystemUtil.visualProsAvailable()) {
                                activity.finish();
                            }
                            activity.setProgressVisible(false);
                        }
                    } else {
                        activity.downloadCatalog(provisional, null, false, 0);
                    }
                }
            };
        }

        /**
         * Example: stored spread version 3 with Provisional version 5 gives true; 5 with 5 gives
         * false; a stored version of 0 or less never counts as outdated.
         */
        private boolean needsUpdate(Catalog catalog) {
            int spreadVersion = catalog.getSpreadVersion();
            return spreadVersion > 0 && spreadVersion < provisional.getSpreadVersion();
        }

        /**
         * Three outcomes: the positive button marks the issue not downloaded, hides the badge and
         * deletes then reloads the catalog; the negative button and any cancel, including a tap
         * outside since that is enabled, hand the Provisional to activity.downloadCatalog with the
         * same arguments as a missing catalog.
         */
        protected void showDownloadPrompt(final Catalog catalog) {
            Resources res = Application.getAppResources();

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            AlertDialog dialog = alertDialog.create();
            dialog.setTitle(res.getString(R.string.new_version_download_prompt_title));
            dialog.setMessage(res.getString(R.string.new_version_download_prompt_message));
            dialog.setCanceledOnTouchOutside(true);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, res.getString(R.string.download_new), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Cleared before the badge update so the next line computes GONE.
                    provisional.setDownloaded(false);

                    if (badgeView != null) {
                        badgeView.setVisibility(provisional.getDownloaded() ? View.VISIBLE : View.GONE);
                    }
                    downloadCatalog(catalog);
                }
            });
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, res.getString(R.string.keep), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // dismiss does not fire the OnCancelListener, so the negative button leads to
                    // a single downloadCatalog call.
                    dialog.dismiss();
                    activity.downloadCatalog(provisional, null, false, 0);
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    activity.downloadCatalog(provisional, null, false, 0);
                }
            });
            dialog.show();
        }

        /**
         * Deletes the catalog in the background and handles the click again
         * if the delete succeeds. Otherwise it will display an error message.
         *
         * @param catalog the catalog
         */
        protected void downloadCatalog(final Catalog catalog) {
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... voids) {
                    return deleteInBackground(voids);
                }

                @Override
                protected void onPostExecute(Boolean success) {
                    onDeleted(success);
                }

                protected Boolean deleteInBackground(Void... voids) {
                    DownloadManager downloadManager = new DownloadManager();
                    return downloadManager.deleteCatalog(catalog);
                }

                protected void onDeleted(Boolean success) {
                    if (success) {
                        // onClick never reads its view, so null is passed; the click flow repeats
                        // from the database lookup with the Provisional now marked not downloaded.
                        onClick(null);
                    } else {
                        Resources res = Application.getAppResources();
                        String message = res.getString(R.string.error_deleting_catalog, catalog.getTitleWithDate());
                        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute();
        }

        private void startGridActivityForResult() {
            // Start the grid activity for bookmarks
            Intent intent = new Intent(activity, GridActivity.class);
            // What files to load
            String folderId = provisional.getCustomer() + "/" + provisional.getFolderId();
            // The folder path joins customer and folder id with a slash, so customer "news" and
            // folder "42" give "news/42", passed as the only entry of extra_titles.
            intent.putExtra("extra_title", provisional.getTitle());
            intent.putExtra("extra_titles", new String[]{folderId});
            // Start activity
            activity.startActivityForResult(intent, 7001);
        }
    }
}
