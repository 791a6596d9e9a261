/*
 * Backs a RecyclerView of bookmarked articles, with undoable removal and deferred deletion.
 * loadBookmarks waits for the sync callback, then reads articles on a background thread, sorts
 * them, estimates their size and swaps them into the list on the UI thread. The card's button
 * moves an article from the list onto a stack of (position, article) pairs. restoreLastRemoved
 * pops that stack back into the list, while deleteRemoved marks every stacked article deleted in
 * the background and empties the stack. Tapping a card opens the article screen, and the host
 * activity is kept updated with the pending-removal count and the empty-state visibility.
 */
package com.velrotor.reader.ui;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.fragments.content.DataSynced;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.utilities.AbstractTracker;
import com.velrotor.reader.utilities.BookmarkUtility;
import com.velrotor.reader.utilities.TrackingUtilities;
import com.velrotor.reader.utilities.android.SystemUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BookmarksContentAdapter extends RecyclerView.Adapter<BookmarksContentAdapter.ViewHolder> {

    private final BookmarksActivity activity;
    /**
     * Written by the background load from SystemUtil.estimateSize and read by the open listener to
     * choose what to pass; it stays 0 until the first load finishes, so the whole list is passed
     * before then.
     */
    private int dataSize;

    private static final String TAG = BookmarksContentAdapter.class.getSimpleName();
    private final BookmarkCardHelper cardHelper;

    /**
     * Display order: adapter positions index straight into this list, and getItemId reads the
     * article id from it.
     */
    private final List<Article> bookmarks = new ArrayList<Article>();


    /**
     * Undo stack in removal order, each pair holding the index the article had when removed; the
     * last one added is restored first. It is also the lock shared by the remove listener and
     * deleteRemoved.
     */
    private final List<Pair<Integer, Article>> removedBookmarks = new ArrayList<Pair<Integer, Article>>();
    private boolean clickInProgress = false;


    public BookmarksContentAdapter(final BookmarksActivity bookmarksActivity) {
        activity = bookmarksActivity;
        cardHelper = new BookmarkCardHelper();
        // Stable ids come from getItemId, so RecyclerView can match items across
        // notifyDataSetChanged; this relies on article ids being distinct within the list.
        setHasStableIds(true);
    }

    @Override
    public BookmarksContentAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final BookmarksContentAdapter.ViewHolder holder, final int position) {
        bindCard(holder, position);
    }


    protected View.OnClickListener createRemoveListener(final BookmarksContentAdapter.ViewHolder holder) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The holder may report NO_POSITION while a layout is pending or after its item
                // was removed, e.g. a second tap during the removal animation.
                final int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                final Article item = bookmarks.get(position);

                if (item != null) {
                    synchronized (removedBookmarks) {
                        final int index = bookmarks.indexOf(item);

                        if (index >= 0) {
                            final Article itemValue = bookmarks.remove(index);
                            // The index is recorded so a later restore can put the article back in
                            // the same slot.
                            removedBookmarks.add(new Pair<Integer, Article>(index, itemValue));
                            notifyItemRemoved(index);
                            activity.showDeletedCount(removedBookmarks.size());

                            // When the last card goes, the empty-state layout is made visible at
                            // zero alpha and its alpha is then driven by the animator over two
                            // seconds.
                            if (bookmarks.size() == 0) {

                                activity.findViewById(R.id.bookmarks_empty_state_layout).setAlpha(0);
                                activity.findViewById(R.id.bookmarks_empty_state_layout).setVisibility(View.VISIBLE);
                                ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 255);
                                valueAnimator.setDuration(2000);
                                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        activity.findViewById(R.id.bookmarks_empty_state_layout).setAlpha((float) animation.getAnimatedValue());
                                    }
                                });
                                valueAnimator.start();

                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Hides the empty state first, then reinserts the most recently removed article. It returns
     * the insertion index, or -1 when the stack is empty, in which case only the count is
     * refreshed.
     */
    public int restoreLastRemoved() {
        activity.findViewById(R.id.bookmarks_empty_state_layout).setVisibility(View.GONE);
        int index = -1;
        final int count = removedBookmarks.size();
        if (count > 0) {
            final Pair<Integer, Article> value = removedBookmarks.remove(count - 1);
            // The saved index is clamped to the current size. For example, an article removed at
            // index 5 while the list now holds 3 items goes in at index 3, the end.
            index = value.first <= bookmarks.size() ? value.first : bookmarks.size();
            bookmarks.add(index, value.second);
            notifyItemInserted(index);
            activity.showDeletedCount(removedBookmarks.size());
        } else {
            activity.showDeletedCount(removedBookmarks.size());
        }
        return index;
    }

    /**
     * Listeners are attached once per holder and look up the holder's adapter position at click
     * time, so they stay correct after the holder is recycled.
     */
    public ViewHolder inflateViewHolder(final ViewGroup parent, final int viewType) {
        final View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmarks_card_layout, parent, false);
        final ViewHolder holder = new ViewHolder(itemView);
        holder.card.setOnClickListener(createOpenListener(holder));
        holder.button.setOnClickListener(createRemoveListener(holder));
        return holder;
    }

    public void bindCard(final ViewHolder holder, final int position) {
        // The holder's current adapter position is used for the lookup rather than the position
        // argument.
        final Article item = bookmarks.get(holder.getAdapterPosition());
        cardHelper.bind(item, holder);
    }



    private View.OnClickListener createOpenListener(final BookmarksContentAdapter.ViewHolder holder) {
        return new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                final int position = holder.getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                Article item = bookmarks.get(position);
                if (item != null && !clickInProgress) {
                    clickInProgress = true;
                    final Intent intent = new Intent(view.getContext(), DynamicArticleActivity.class);
                    intent.putExtra("extra_customer", item.getCustomer());
                    intent.putExtra("extra_catalog_id", item.getCatalogId());
                    intent.putExtra("extra_type", 1);
                    intent.putExtra("extra_article_ref", item.getArticleRef());

                    // Only the opened article is passed when the whole list is estimated too large
                    if (dataSize < 300000) {
                        // The live list is passed as the Serializable extra, which works because
                        // it is an ArrayList.
                        intent.putExtra("extra_articles", (Serializable) bookmarks);
                    } else {
                        ArrayList<Article> items = new ArrayList<Article>();
                        items.add(item);
                        intent.putExtra("extra_articles", items);
                    }

                    intent.putExtra("extra_bookmark", true);
                    // The tracking event is recorded before the article screen is started.
                    TrackingUtilities.getInstance().endArticleEvent(item.getCatalog(), item, AbstractTracker.Type.Article, "cloud");
                    view.getContext().startActivity(intent);
                    clickInProgress = false;
                }
            }
        };
    }

    @Override
    public long getItemId(final int position) {
        return bookmarks.get(position).getArticleId();
    }

    @Override
    public int getItemCount() {
        return bookmarks.size();
    }

    /**
     * A fresh AsyncTask is built on every call, because a task can be executed only once. It runs
     * only from the sync callback, and the list is changed only in onPostExecute, which runs on
     * the UI thread.
     */
    public void loadBookmarks() {
        final AsyncTask<Void, Void, List<Article>> loadTask = new AsyncTask<Void, Void, List<Article>>() {
            @Override
            protected List<Article> doInBackground(final Void... params) {
                List<Article> unsyncedArticles = DatabaseHelper.getInstance().getUnsyncedArticles();
                Collections.sort(unsyncedArticles, new Article.PublishedPageRefComparator());
                dataSize = SystemUtil.estimateSize(unsyncedArticles);
                return unsyncedArticles;
            }

            @Override
            protected void onPostExecute(final List<Article> result) {
                // If the loaded list equals the current one, the full rebind is skipped.
                if (!bookmarks.equals(result)) {
                    bookmarks.clear();
                    bookmarks.addAll(result);
                    notifyDataSetChanged();
                }

                // Empty state and progress are updated even when the list was unchanged.
                activity.findViewById(R.id.bookmarks_empty_state_layout).setVisibility(bookmarks.size() == 0 ? View.VISIBLE : View.GONE);
                activity.setProgressVisible(false);
            }
        };

        BookmarkUtility.runWhenSynced(new DataSynced() {
            @Override
            public void onDataSynced(final boolean success) {
                // The load runs whether or not the sync reported success.
                loadTask.execute();
            }
        });

    }

    /**
     * Commits pending removals. The size check happens outside the lock, and nothing runs when the
     * stack is empty; afterwards restoreLastRemoved returns -1.
     */
    public void deleteRemoved() {
        if (removedBookmarks.size() > 0) {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(final Void... params) {
                    // Holding the lock makes a removal on the UI thread wait until every pending
                    // article is marked and the stack cleared.
                    synchronized (removedBookmarks) {
                        for (int i = 0; i < removedBookmarks.size(); i++) {
                            BookmarkUtility.setDeleted(removedBookmarks.get(i).second, true);
                        }
                        removedBookmarks.clear();
                    }
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Looks up each card view once, so binding does not repeat the findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public CardView card;
        public ImageView image;
        public TextView headline;
        public TextView subtitle;
        public TextView contentText;
        public TextView catalogTitle;
        public ImageButton button;

        public ViewHolder(final View itemView) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.bookmark_card);
            image = (ImageView) itemView.findViewById(R.id.bookmark_image);
            headline = (TextView) itemView.findViewById(R.id.bookmark_headline);
            subtitle = (TextView) itemView.findViewById(R.id.bookmark_subtitle_text);
            contentText = (TextView) itemView.findViewById(R.id.bookmark_content_text);
            catalogTitle = (TextView) itemView.findViewById(R.id.bookmark_catalog_title);
            button = (ImageButton) itemView.findViewById(R.id.bookmark_button);
        }
    }

}
