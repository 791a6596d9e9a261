/*
 * Shows a YouTube playlist as a grid. onCreate builds a RecyclerView with one or two columns and
 * reads an optional playlist id from the intent. It then loads the items on a background AsyncTask
 * through YoutubeContentLoader. On the UI thread, the result is stored, wrapped in a
 * YoutubeContentAdapter and given a span lookup keyed on view type, and the progress bar is
 * hidden. The top padding reserved for the header bar is saved across recreation.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.Screen;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.UIHelper;

import java.util.ArrayList;

public class YoutubeOverviewActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private GridLayoutManager layoutManager;
    private int topClearance;
    /**
     * Replaced by the loaded list once the background task finishes.
     */
    private ArrayList<YoutubeContentItem> items = new ArrayList();
    /**
     * Stays null without extras; the loader then uses its default playlist.
     */
    private String playlistId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(0, 0);
        setContentView(R.layout.activity_youtubeplayer);

        // Progress bar is shown when items are being loaded
        progressBar = (ProgressBar) findViewById(R.id.youtube_player_progressbar);

        // View and layout manager
        recyclerView = (RecyclerView) findViewById(R.id.youtube_player_recycler_view);
        // Two columns on tablets or in landscape, otherwise one.
        int spanCount = Screen.isTablet() || Screen.isLandscape() ? 2 : 1;
        layoutManager = new GridLayoutManager(getApplicationContext(), spanCount);
        recyclerView.setLayoutManager(layoutManager);

        getToolbar();
        getSupportActionBar().setTitle(R.string.webtv_title);

        // Must follow the RecyclerView lookup because it sets that view's top padding.
        applyTopClearance(savedInstanceState);

        recyclerView.setHasFixedSize(true);

        // Setup view
        autoHideHeaderbar = false;
        setHeaderBar((View) findViewById(R.id.headerbar));
        setScrollingView(recyclerView);
        setProgressVisible(true);

        // Check playlist id
        if (getIntent() != null) {
            Intent intent = getIntent();
            if (intent.getExtras() != null) {
                // Defaults to "" when the key is missing; the loader treats "" like null.
                playlistId = intent.getExtras().getString("com.velrotor.areader.youtube.playlist.id", "");
            }
        }

        // Load the items in background
        new AsyncTask<Void, Void, ArrayList<YoutubeContentItem>>() {
            // Runs on the thread pool executor, so it does not wait behind other tasks on
            // AsyncTask's serial default executor.
            @Override
            protected ArrayList<YoutubeContentItem> doInBackground(Void... voids) {
                YoutubeContentLoader loader = new YoutubeContentLoader();
                return loader.loadPlaylist(playlistId);
            }

            @Override
            protected void onPostExecute(ArrayList<YoutubeContentItem> items) {
                showItems(items);
            }

            // Called on the UI thread from onPostExecute; the loader always returns a list,
            // possibly empty.
            protected void showItems(ArrayList<YoutubeContentItem> items) {
                YoutubeOverviewActivity.this.items = items;

                final YoutubeContentAdapter adapter = new YoutubeContentAdapter(YoutubeOverviewActivity.this, (ArrayList) YoutubeOverviewActivity.this.items);
                recyclerView.setAdapter(adapter);

                // View type 0 fills the whole row, view type 1 takes a single column
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) {
                        switch(adapter.getItemViewType(position)) {
                            case 0:
                                // With spanCount 2, a type-0 item spans both columns.
                                return spanCount;
                            case 1:
                                return 1;
                        }

                        return -1;
                    }
                });

                // stop loading animation
                setProgressVisible(false);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reported on every resume, not only the first start.
        TrackingUtilities.getInstance().trackQuery("Videos");
    }

    @Override
    protected String getNavigationItemKey() {
        return "nav_drawer_item_youtube";
    }

    @Override
    public void setProgressVisible(boolean visible) {
        // INVISIBLE keeps the bar's layout space, so content does not shift when loading ends.
        int value = visible ? View.VISIBLE : View.INVISIBLE;
        progressBar.setVisibility(value);
    }

    protected void applyTopClearance(Bundle savedInstanceState) {
        // A restored value wins over a fresh computation, so the padding stays the same after
        // recreation.
        if (savedInstanceState != null) {
            topClearance = savedInstanceState.getInt("top_clearance", 0);
        }
        else {
            topClearance = UIHelper.getTopClearance(this);
        }

        recyclerView.setPadding(recyclerView.getPaddingLeft(), topClearance, recyclerView.getPaddingRight(), recyclerView.getPaddingBottom());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back by applyTopClearance when the activity is recreated.
        outState.putInt("top_clearance", topClearance);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // Set after super so that the exit animation is also disabled.
        overridePendingTransition(0, 0);
    }
}
