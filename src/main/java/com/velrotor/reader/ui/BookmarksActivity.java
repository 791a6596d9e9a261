/*
 * Shows the user's bookmarks in a RecyclerView backed by BookmarksContentAdapter. A footer bar
 * reports how many bookmarks were just removed and offers an undo button. Bookmarks are reloaded
 * on every resume, with the progress bar shown first. Removals stay pending until the list starts
 * to scroll or the activity pauses. At that point the adapter's deleteRemoved is called and the
 * footer is hidden through showDeletedCount(0). Undo asks the adapter to restore the last removed
 * bookmark and scrolls to its position.
 */
package com.velrotor.reader.ui;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.utilities.TrackingUtilities;

public class BookmarksActivity extends BaseActivity {
    private static final String TAG = BookmarksActivity.class.getSimpleName();
    private BookmarksContentAdapter adapter;
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ProgressBar progressBar;
    private LinearLayout footerBar;
    private TextView deletedTextView;
    /**
     * The last footer state that was requested, so the slide animation runs only when the state
     * actually changes.
     */
    private boolean footerShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmarks);
        getToolbar();
        getSupportActionBar().setTitle(R.string.bookmark);

        recyclerView = (RecyclerView) findViewById(R.id.bookmarks_recycler_view);
        progressBar = (ProgressBar) findViewById(R.id.bookmarks_progress_bar);
        footerBar = (LinearLayout) findViewById(R.id.footerbar);
        deletedTextView = (TextView) findViewById(R.id.bookmark_footer_deleted_text);
        Button undoButton = (Button) findViewById(R.id.undo_button);
        undoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scrollToFirstDeleted();
            }
        });

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Turns off the enter animation; onBackPressed does the same for the exit.
        overridePendingTransition(0, 0);
        transitionsEnabled = false;
        View headerbar = findViewById(R.id.headerbar);
        setHeaderBar(headerbar);

        setScrollingView(recyclerView);

        adapter = new BookmarksContentAdapter(this);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any drag or fling, meaning any state that is not idle, commits the pending
                // removals, after which undo can no longer restore them.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    adapter.deleteRemoved();
                    showDeletedCount(0);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        TrackingUtilities.getInstance().trackQuery("BookmarkList");
        setProgressVisible(true);
        // Runs on every resume, including a return from an opened article, so the list reflects
        // bookmarks changed elsewhere.
        adapter.loadBookmarks();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Commits pending removals before the screen leaves the foreground.
        adapter.deleteRemoved();
        showDeletedCount(0);
    }

    protected void setFooterVisible(boolean footerVisible) {
        if (footerVisible != footerShown) {
            footerShown = footerVisible;
            animateFooter(footerVisible);
        }
    }

    protected void animateFooter(boolean footerVisible) {
        if (footerVisible) {
            // The footer starts one footer height below its place, then slides up and fades in
            // over 300 ms; hiding reverses this.
            footerBar.setTranslationY(footerBar.getHeight());
            footerBar.animate().translationY(0).alpha(1f).setDuration(300).setInterpolator(new DecelerateInterpolator());
        } else {
            footerBar.animate().translationY(footerBar.getHeight()).alpha(0f).setDuration(300).setInterpolator(new DecelerateInterpolator());
        }
    }

    @Override
    protected String getNavigationItemKey() {
        return "nav_drawer_item_bookmarks";
    }

    public void scrollToFirstDeleted() {
        int position = adapter.restoreLastRemoved();
        // A position of -1 means the adapter restored nothing, so the list does not scroll.
        if (position > -1) {
            recyclerView.scrollToPosition(position);
        }
    }

    public void showDeletedCount(int count) {
        setFooterVisible(count > 0);
        if (count > 0) {
            // The count is passed twice: once to pick the plural form, and once as the format
            // argument shown in the text.
            String string = Application.getAppResources().getQuantityString(R.plurals.count_bookmarks_deleted, count, count);
            deletedTextView.setText(string);
        }
    }

    @Override
    public void setProgressVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0, 0);
    }
}
