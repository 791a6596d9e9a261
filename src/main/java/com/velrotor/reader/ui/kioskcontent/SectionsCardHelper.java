/*
 * Fills a card's horizontal RecyclerView with the issue's front pages after the first, each shown
 * as an image. setUpSections installs a fresh layout manager and adapter on every call, but adds
 * the divider only once per RecyclerView. Tapping a page runs a background task that looks up the
 * matching catalog in the database. If that catalog is stored and fully downloaded, SpreadActivity
 * opens at that page number; otherwise the hosting activity's openProvisional takes over.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.android.SystemUtil;
import com.velrotor.reader.view.AspectImageView;
import android.support.v7.widget.DividerItemDecoration;

import java.util.Arrays;

public class SectionsCardHelper {

    BaseActivity activity;
    Provisional provisional;
    private LinearLayoutManager layoutManager;

    public SectionsCardHelper(BaseActivity activity, Provisional provisional) {
        this.activity = activity;
        this.provisional = provisional;
    }

    /**
     * Each call creates a new layout manager. The divider decoration is added only the first time
     * a holder is set up.
     */
    public void setUpSections(FrontPageCardViewHolder holder) {

        // A RecyclerView with no layout manager has not been through this method yet. Every
        // addItemDecoration call adds another decoration, so checking first keeps a reused holder
        // from drawing stacked dividers.
        boolean firstSetUp = holder.sectionsRecyclerView.getLayoutManager() == null;
        layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);
        holder.sectionsRecyclerView.setLayoutManager(layoutManager);
        if (firstSetUp) {
            holder.sectionsRecyclerView.addItemDecoration(new DividerItemDecoration(Application.getAppContext(), LinearLayoutManager.HORIZONTAL));
        }
        // The adapter is rebuilt from the provisional's current front pages on each call, so a
        // rebound holder never shows a previous page list.
        holder.sectionsRecyclerView.setAdapter(new SectionsAdapter(provisional.getFrontPages()));
    }

    /** Adapter for showing the different front pages of the issue, ignoring the main one
     */
    class SectionsAdapter extends RecyclerView.Adapter<SectionsAdapter.ViewHolder> {

        private final Provisional.FrontPage[] pages;

        /**
         * Index 0 is dropped only when there are at least two pages. Four pages give three items
         * (indices 1 to 3), a single page is kept and shown on its own, and an empty array yields
         * no items.
         */
        public SectionsAdapter(Provisional.FrontPage[] pages) {

            // shave off the first page
            this.pages = pages.length > 1 ? Arrays.copyOfRange(pages, 1, pages.length) : pages;
            // Stable ids come from getItemId, which returns each page's page number, so this
            // relies on page numbers being distinct within the list.
            setHasStableIds(true);
        }

        public ViewHolder createHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.section_overview_image_layout, parent, false);
            return new ViewHolder(v);
        }

        public void bindHolder(ViewHolder holder, final int position) {

            Provisional.FrontPage page = pages[position];
            Provisional.Image image = page.getImage();
            holder.image.setAspectRatioFromSize(image.getWidth(), image.getHeight());
            Glide.with(Application.getAppContext()).load(image.getUrl()).into(holder.image);
            // A lone item has its padding cleared; that happens with one front page, or with two
            // once the first is dropped.
            if (pages.length == 1) {
                int zeroPadding = 0;
                holder.image.setPadding(zeroPadding, zeroPadding, zeroPadding, zeroPadding);
            }
            // A new listener is made on every bind so it captures the page now at this position,
            // not one from an earlier binding of the recycled holder.
            holder.image.setOnClickListener(createClickListener(page));
        }

        private View.OnClickListener createClickListener(final Provisional.FrontPage page) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (page != null) {
                        activity.setProgressVisible(true);
                        // move to background thread
                        new AsyncTask() {

                            // Written by doInBackground on the worker thread and read by
                            // openCatalog from onPostExecute on the main thread.
                            public boolean fullyDownloaded;

                            @Override
                            protected Object doInBackground(Object[] params) {

                                // The database lookup runs here, off the main thread, keyed by the
                                // provisional's customer and catalog.
                                Catalog catalog = DatabaseHelper.getInstance().getCatalog(provisional.getCustomer(), provisional.getCatalog());
                                fullyDownloaded = (catalog != null && catalog.isFullyDownloaded());
                                if (catalog != null && fullyDownloaded) {
                                    catalog.copyAuthenticateResponse(provisional);
                                }

                                // The returned catalog may be null or not fully downloaded;
                                // openCatalog only uses it when fullyDownloaded is true.
                                return catalog;
                            }

                            @Override
                            protected void onPostExecute(final Object result) {

                                openCatalog((Catalog) result);
                            }

                            protected void openCatalog(Catalog catalog) {

                                if (fullyDownloaded) {
                                    // create intent, flag and put extra data
                                    Intent startIntent = new Intent(activity, SpreadActivity.class);
                                    // REORDER_TO_FRONT brings an existing SpreadActivity instance
                                    // in the task to the front instead of stacking a second one.
                                    startIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    startIntent.putExtra("com.velrotor.reader.catalog", catalog);
                                    startIntent.putExtra("com.velrotor.reader.provisional", provisional);
                                    startIntent.putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", page.getPageNumber());

                                    // let the system open the thing
                                    activity.startActivity(startIntent);
                                    if (SystemUtil.shouldFinishAfterOpening())
                                        activity.finish();
                                }
                                else {
                                    // A missing or partially downloaded catalog falls back to the
                                    // activity's openProvisional, still asking for this page
                                    // number.
                                    activity.openProvisional(provisional, null, false, page.getPageNumber());
                                }
                            }

                        }.execute();
                    }
                }
            };

        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        @Override
        public long getItemId(int position) {
            // The page number doubles as the stable id, so page 5 maps to id 5 across data
            // changes.
            return pages[position].getPageNumber();
        }

        @Override
        public int getItemCount() {
            return pages.length;
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            public AspectImageView image;

            public ViewHolder(View itemView) {
                super(itemView);
                image = (AspectImageView) itemView.findViewById(R.id.front_page_image);
            }
        }
    }
}
