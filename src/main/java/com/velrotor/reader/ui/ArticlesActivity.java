/*
 * Loads the articles of one catalog off the UI thread and lists them as cards; a tap opens the
 * article in DynamicArticleActivity. The catalog comes from the "extra_customer" and
 * "extra_catalog_id" extras. The loading task calls ArticleDataHolder.loadData with the inherited
 * retainFragment, and onPostExecute later reads that fragment's catalog for the title. The
 * articles list is changed only once, in onPostExecute on the UI thread, followed at once by
 * notifyDataSetChanged, so the inner adapter's count and items stay in step.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velrotor.reader.DynamicActivity;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.activityhelper.ArticleDataHolder;
import com.velrotor.reader.model.content.Article;

import java.util.ArrayList;
import java.util.List;

/**
 * The articles of one issue as a list of cards; a tap opens the article.
 */
public class ArticlesActivity extends DynamicActivity {

    /**
     * Starts empty, so the adapter shows no cards until the background load has delivered its
     * result.
     */
    private final List<Article> articles = new ArrayList<Article>();
    private final BookmarkCardHelper cardHelper = new BookmarkCardHelper();
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articles);
        getToolbar();
        getSupportActionBar().setTitle(R.string.articles);
        recyclerView = (RecyclerView) findViewById(R.id.articles_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new ArticlesAdapter());

        final String customer = getIntent().getStringExtra("extra_customer");
        // A missing extra gives catalog id 0, which is passed on to loadData unchanged.
        final int catalogId = getIntent().getIntExtra("extra_catalog_id", 0);
        setProgressVisible(true);
        new AsyncTask<Void, Void, List<Article>>() {
            @Override
            protected List<Article> doInBackground(Void... params) {
                ArticleDataHolder holder = ArticleDataHolder.getInstance();
                boolean loaded = holder.loadData(customer, null, catalogId, false, 0, true, false, false, retainFragment);
                // A failed load yields an empty list rather than null, so onPostExecute can always
                // call addAll; the result is a separate list built from the holder's articles.
                return loaded ? new ArrayList<Article>(holder.getArticles()) : new ArrayList<Article>();
            }

            @Override
            protected void onPostExecute(List<Article> result) {
                setProgressVisible(false);
                articles.addAll(result);
                // Without this call the RecyclerView keeps the item count of zero it read when the
                // adapter was set.
                recyclerView.getAdapter().notifyDataSetChanged();
                // The catalog can be null, for example after a failed load; the title then stays
                // the plain "articles" string set in onCreate.
                if (retainFragment.getCatalog() != null) {
                    getSupportActionBar().setTitle(retainFragment.getCatalog().getTitleWithDate());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void openArticle(Article article) {
        Intent intent = new Intent(this, DynamicArticleActivity.class);
        intent.putExtra("extra_customer", article.getCustomer());
        intent.putExtra("extra_catalog_id", article.getCatalogId());
        intent.putExtra("extra_type", 1);
        intent.putExtra("extra_article_ref", article.getArticleRef());
        startActivity(intent);
    }

    @Override
    protected int getNavigationIcon() {
        return R.drawable.ic_arrow_back;
    }

    private class ArticlesAdapter extends RecyclerView.Adapter<BookmarksContentAdapter.ViewHolder> {

        @Override
        public BookmarksContentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final BookmarksContentAdapter.ViewHolder holder = new BookmarksContentAdapter.ViewHolder(
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmarks_card_layout, parent, false));
            // The bookmark card layout is reused here, and its button is hidden because this list
            // offers no action on it.
            holder.button.setVisibility(View.GONE);
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens, not when the holder is created,
                    // because one holder is rebound to different rows as the list scrolls.
                    openArticle(articles.get(holder.getAdapterPosition()));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(BookmarksContentAdapter.ViewHolder holder, int position) {
            cardHelper.bind(articles.get(position), holder);
        }

        @Override
        public int getItemCount() {
            return articles.size();
        }
    }
}
