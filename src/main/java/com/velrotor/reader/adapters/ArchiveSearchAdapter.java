/*
 * Shows archive search hits as cards in a RecyclerView and opens the matching publication page
 * when a card is tapped. Results are kept as keys of an insertion-ordered map, each pointing back
 * to the result set it arrived in. Adapter positions therefore follow arrival order, and a tap can
 * gather the other hits from the same publication. While more results may come, one extra loading
 * row sits after the cards. Opening runs on a background task: a stored catalog with small
 * thumbnails opens directly; otherwise a provisional item is fetched and the user is authenticated
 * first.
 */
package com.velrotor.reader.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.ArchiveSearchActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.SpreadActivity;
import com.velrotor.reader.activityhelper.AuthenticateUser;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.parsers.AuthenticateResponse;
import com.velrotor.reader.model.content.search.ArchiveSearchResult;
import com.velrotor.reader.model.content.search.ArchiveSearchResultSet;
import com.velrotor.reader.model.content.search.SearchResult;
import com.velrotor.reader.model.content.search.SearchResultSet;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.LoginBuyActivity;
import com.velrotor.reader.utilities.DateHelper;
import com.velrotor.reader.utilities.L;
import com.velrotor.reader.utilities.StringHelper;
import com.velrotor.reader.utilities.User;
import com.velrotor.reader.utilities.android.ResourcesUtilities;
import com.velrotor.reader.view.AspectImageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class ArchiveSearchAdapter extends RecyclerView.Adapter {

    private static final String logTag = ArchiveSearchAdapter.class.getSimpleName();
    /**
     * View type codes; loadingViewType marks the single trailing row shown while hasMore is true.
     */
    private final int itemViewType = 0;
    private final int loadingViewType = 1;
    /**
     * Keys are the results in the order they were first added; values are the result set each key
     * came from, which collectMatches reads on a tap. Positions are resolved by walking the keys
     * in order.
     */
    private LinkedHashMap<SearchResult, SearchResultSet> resultSets = new LinkedHashMap<>();
    /**
     * True while more results are expected; it adds the loading row that getItemCount counts.
     */
    private boolean hasMore = false;
    /**
     * Owning activity, used to toggle the progress indicator, start SpreadActivity, show toasts
     * and receive the authentication outcome.
     */
    private ArchiveSearchActivity activity;

    public ArchiveSearchAdapter(ArchiveSearchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The cast holds because inflateViewHolder creates every holder this adapter uses.
        bindViewHolder((ArchiveSearchViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    /**
     * Both layouts are wrapped in the same holder class. Any view a layout lacks comes back null
     * from findViewById, and the holder constructor checks for null before configuring it.
     */
    public ArchiveSearchViewHolder inflateViewHolder(ViewGroup viewGroup, int viewType) {
        ArchiveSearchViewHolder holder;

        if (viewType == loadingViewType) {
            View fragmentView = LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate(R.layout.archive_search_loading_more_layout, viewGroup, false);

            holder = new ArchiveSearchViewHolder(fragmentView);
        } else {
            View fragmentView = LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate(R.layout.archive_search_card_layout, viewGroup, false);

            holder = new ArchiveSearchViewHolder(fragmentView);
        }

        return holder;
    }

    /**
     * Inverts the flag, so reaching the end removes the loading row. notifyDataSetChanged redraws
     * every row because the item count changes by one.
     */
    public void setEndReached(boolean reached) {
        hasMore = !reached;
        notifyDataSetChanged();
    }

    public void bindViewHolder(ArchiveSearchViewHolder holder, int position) {
        final Context c = Application.getAppContext();

        // Only item rows are filled in; the loading row is left as inflated.
        switch (getItemViewType(position)) {
            case itemViewType:
                // getResultAt walks the map keys, so each bind takes time linear in the position.
                ArchiveSearchResult res = (ArchiveSearchResult) getResultAt(position);

                if (res != null) {
                    if (holder.thumbImage != null) {
                        String url = res.getThumbUrl();
                        // The image is either loaded or cleared, so a recycled holder never keeps
                        // the thumbnail of the result it showed before.
                        if (url != null) {
                            Glide.with(c)
                                    .load(url)
                                    .into(holder.thumbImage);
                        } else {
                            // Clear if thumbUrl is null
                            holder.thumbImage.setImageDrawable(null);
                        }
                    }

                    // The snippet is parsed as HTML, so its markup shows as formatting rather than
                    // as literal tags.
                    holder.snippet.setText(Html.fromHtml(res.getSnippet()));
                    holder.title.setText(res.getHeadline());

                    // The page label and the date, formatted with the archive_search_date pattern,
                    // are both inserted into the archive_search_date_page template.
                    Resources resources = Application.getAppResources();
                    // getPage supplies the page number and getPublished the date, the same fields the
                    // click handler uses for opening.
                    String date = resources.getString(R.string.archive_search_date_page,
                            resources.getString(R.string.page, res.getPage()),
                            DateHelper.formatYYYYMMDD(res.getPublished(), resources.getString(R.string.archive_search_date)));
                    holder.date.setText(date);
                }
                break;
        }
    }

    /**
     * Builds the hit list handed to the reader. From the tapped result's own set, it keeps only
     * results with the same catalog id and customer, in the set's order, and casts each one to
     * ArchiveSearchResult. For example, a set with hits on pages 3 and 7 of one issue and page 2
     * of another yields, for a tap on page 7, a set holding the two hits from that issue. The
     * query is copied across; the constructor gets 0 and the match count.
     */
    private ArchiveSearchResultSet collectMatches(SearchResultSet ss, SearchResult result) {
        List<ArchiveSearchResult> results = new ArrayList<>();
        for(SearchResult res:ss.getResults()) {
            if (result.getCatalogId() == res.getCatalogId() && result.getCustomer().equals(res.getCustomer())) {
                results.add((ArchiveSearchResult)res);
            }
        }

        ArchiveSearchResultSet rs = new ArchiveSearchResultSet(0, results.size(), results);
        rs.setQuery(ss.getQuery());
        return rs;
    }

    /**
     * Returns the key at the given position by counting through the map in insertion order. It
     * returns null when the position is past the last key, as it is for the loading row.
     */
    private SearchResult getResultAt(int position) {
        Iterator<SearchResult> it = resultSets.keySet().iterator();
        int i = 0;
        SearchResult result = null;

        while (it.hasNext()) {
            SearchResult s = it.next();
            if (i == position) {
                result = s;
                break;
            }
            ++i;
        }

        return result;
    }

    private void openPublication(View view, final String publication_name, final int publication_id, final int page, final SearchResultSet ss) {

        new AsyncTask<Void, Void, Catalog>() {

            // These fields are set in doInBackground and read in onPostExecute; AsyncTask makes
            // those writes visible on the main thread.
            public Provisional provisional;
            public boolean catalogAvailable;
            private SearchResultSet resultSet;

            {
                // Instance initializer that copies the captured result set into a field of the
                // task.
                resultSet = ss;
            }

            @Override
            protected Catalog doInBackground(Void... nothing) {
                return loadCatalog(nothing);
            }

            @Override
            protected void onPostExecute(final Catalog catalog) {
                onCatalogLoaded(catalog);
            }

            protected Catalog loadCatalog(Void... nothing) {

                Catalog catalog = DatabaseHelper.getInstance().getCatalog(publication_name, publication_id);
                // A stored catalog counts as available only if its small thumbnails are present.
                // Otherwise the provisional item is fetched, even when the catalog row exists.
                catalogAvailable = catalog != null && catalog.hasSmallThumbnails();

                if (!catalogAvailable) {
                    try {
                        // Any failure is logged and leaves provisional null, which leads to the
                        // not-found toast.
                        provisional = Provisional.fetchItem(publication_name, publication_id);
                    } catch (Exception e) {
                        L.error(logTag, e.getMessage(), e);
                    }
                }

                return catalog;
            }

            protected void onCatalogLoaded(Catalog catalog) {

                // Three outcomes, tried in order: open the stored catalog at the page,
                // authenticate and then open the provisional item, or report the publication as
                // not found. The progress indicator is hidden here in the first and last cases
                // only.
                if (catalogAvailable) {
                    SpreadActivity.start(activity, catalog, page, resultSet);
                    activity.setProgressVisible(false);
                } else if (provisional != null) {
                    // The listener carries the provisional item, the page and the matching hits,
                    // so it can open the item or route to login once authentication finishes.
                    AuthenticateUserResponse authenticateUserResponse = new AuthenticateUserResponse(activity, provisional, page, resultSet);

                    // The publication is not loaded, so authenticate the user before opening it.
                    new AuthenticateUser(
                            publication_name,
                            publication_id,
                            User.getEmail(),
                            User.getPassword(),
                            User.getSubscription(),
                            User.getVoucher(),
                            authenticateUserResponse).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    String toastMessage = String.format(ResourcesUtilities.getString(R.string.publication_not_found));
                    Toast.makeText(activity, toastMessage, Toast.LENGTH_SHORT).show();
                    activity.setProgressVisible(false);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each result is added once, judged by its own equality. A result already present keeps its
     * first result set and its position. A null set is ignored, and no change notification is sent
     * here.
     */
    public void addResults(SearchResultSet resultSet) {

        if (resultSet != null) {
            for (SearchResult result : resultSet.getResults()) {
                if (!resultSets.containsKey(result)) {
                    resultSets.put(result, resultSet);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        // For example, 5 results with hasMore true give 6 rows, the last one being the loading
        // row.
        return hasMore ? resultSets.size() + 1 : resultSets.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the last position is the loading row, and only while hasMore is true.
        return hasMore && position >= (getItemCount() - 1) ? loadingViewType : itemViewType;
    }

    /**
     * Holds one card's views and handles taps on it. As an inner class it reads the adapter's map,
     * activity and openPublication directly.
     */
    public class ArchiveSearchViewHolder extends RecyclerView.ViewHolder {

        private TextView title;
        private TextView date;
        private TextView snippet;
        private AspectImageView thumbImage;
        private CardView cardView;

        public ArchiveSearchViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView)itemView.findViewById(R.id.archive_search_title);
            this.date = (TextView)itemView.findViewById(R.id.archive_search_date);
            this.snippet = (TextView)itemView.findViewById(R.id.archive_search_snippet_text);

            if (snippet != null) {
                snippet.setMaxLines(20);
            }

            this.thumbImage = (AspectImageView)itemView.findViewById(R.id.archive_search_thumb_image);

            if (thumbImage != null) {
                thumbImage.setAspectRatioFromSize(1024, 1420);
            }

            cardView = (CardView)itemView.findViewById(R.id.archive_search_cardview);

            if (cardView != null) {
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Get the position of the item and ignore clicks without a valid position.
                        int position = getAdapterPosition();

                        if (position != RecyclerView.NO_POSITION) {
                            activity.setProgressVisible(true);

                            ArchiveSearchResult result = (ArchiveSearchResult)getResultAt(position);
                            if (result != null) {
                                // The tapped hit's own result set is narrowed by collectMatches to
                                // the same publication and passed along with the page to open.
                                SearchResultSet ss = resultSets.get(result);
                                String publication_name = result.getCustomer();
                                int publication_id = result.getCatalogId();
                                int page = result.getPage();
                                openPublication(view, publication_name, publication_id, page, collectMatches(ss, result));
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Listener for AuthenticateUser. The activity given to it must be an ArchiveSearchActivity,
     * because a successful result casts to that type.
     */
    private static class AuthenticateUserResponse implements AuthenticateUser.AuthenticateUserResponse {

        private final Activity activity;
        private final Provisional provisional;
        private final int pageToOpen;
        private final SearchResultSet resultSet;

        public AuthenticateUserResponse(final Activity activity, final Provisional provisional, int page, SearchResultSet resultSet) {
            this.activity = activity;
            this.provisional = provisional;
            this.pageToOpen = page;
            this.resultSet = resultSet;
        }

        @Override
        public void onAuthenticated(final AuthenticateResponse authenticateResponse) {

            boolean authenticated = false;

            // Success means a response arrived with no error; a null response counts as failure.
            if (authenticateResponse != null && authenticateResponse.getError() == null) {
                authenticated = true;
            }

            // If authenticated, ask the ArchiveSearchActivity to open the publication,
            // otherwise start LoginBuyActivity
            if (authenticated) {
                ((ArchiveSearchActivity)activity).openProvisional(provisional, null, pageToOpen, resultSet);
            } else {
                // Not authenticated
                Intent intent = new Intent(activity, LoginBuyActivity.class);
                // On failure, the provisional item, the page and the hits are passed to
                // LoginBuyActivity, which is started for a result with request code 9001.
                intent.putExtra("catalog_id_key", provisional);
                intent.putExtra("com.velrotor.reader.action.PAGE_TO_OPEN_ON_START", pageToOpen);
                intent.putExtra("com.velrotor.reader.search_result_set", resultSet);
                activity.startActivityForResult(intent, 9001);
            }
        }
    }
}
