/*
 * Shows article search results as clickable cards in a RecyclerView, grouped under sticky headers
 * keyed by each article's catalog id. setQuery turns the search text into highlight terms, which
 * are kept in the adapter and sent along when a card is tapped. Binding a card fills its title,
 * catalog title and subtitle, picks one image by orientation, and parses the HTML body on a
 * background task before showing a shortened version. A tap opens DynamicArticleActivity with the
 * tapped article's reference and every listed article from the same customer and catalog.
 */
package com.velrotor.reader.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.ui.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AspectImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves one row type for cards and one header type whose id is the catalog id, so all articles of
 * a catalog map to the same header id.
 */
public class LibraryCardSearchAdapter extends RecyclerView.Adapter implements StickyRecyclerHeadersAdapter{

    public Activity activity;
    /**
     * Replaced by the constructor's list, so the adapter reads the caller's list directly rather
     * than a copy.
     */
    public List<Article> articles = new ArrayList<>();
    /**
     * Guard flag checked by the card click listener before it builds and starts the article
     * intent.
     */
    private boolean clickInProgress = false;
    /**
     * Final and refilled in place by setQuery; its current contents are attached to the intent on
     * each card tap.
     */
    private final ArrayList<String> highlights = new ArrayList<>();

    public LibraryCardSearchAdapter(List<Article> articlesList, Activity sourceActivity) {
        articles = articlesList;
        activity = sourceActivity;
    }

    // Quoted phrases are kept whole; the remaining words are added one by one
    public void setQuery(String query) {
        // Cleared first so terms from an earlier query never carry over; a null query leaves no
        // terms.
        highlights.clear();
        if (query != null) {
            // The lazy match makes each pair of quotes one phrase, e.g. `"red fox" den` yields the
            // phrase "red fox"; a lone unmatched quote is not matched and stays part of a word.
            Matcher m = Pattern.compile("\"(.*?)\"").matcher(query);
            while (m.find()) {
                String match = m.group(1);
                highlights.add(match);
            }
            // Phrases are removed before splitting so their words are not added again one by one;
            // for `"red fox" den` the rest is " den", giving terms [red fox, den].
            query = query.replaceAll("\"(.*?)\"", "");
            String [] queryWords = query.split(" ");
            for (String word : queryWords) {
                // Leading, trailing or repeated spaces make empty tokens, which are skipped.
                if (!TextUtils.isEmpty(word)) {
                    highlights.add(word);
                }
            }
        }
    }

    public static class LibrarySearchHeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView headerText;

        public LibrarySearchHeaderViewHolder(View view) {
            super(view);
            headerText = (TextView) view.findViewById(R.id.library_search_heder_text_view);
        }
    }

    public static class LibrarySearchViewHolder extends RecyclerView.ViewHolder {
        private TextView headline;
        private TextView contentText;
        private ImageView image;
        private TextView subtitleText;
        private TextView catalogTitle;
        private CardView card;

        public LibrarySearchViewHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.library_search_image);
            headline = (TextView) view.findViewById(R.id.library_search_headline);
            contentText = (TextView) view.findViewById(R.id.library_content_text);
            subtitleText = (TextView) view.findViewById(R.id.library_subtitle_text);
            catalogTitle = (TextView) view.findViewById(R.id.library_catalog_title);
            card = (CardView) view.findViewById(R.id.library_search_card);
        }
    }

    @Override
    public long getHeaderId(int position) {
        // Header identity comes from the catalog id, not from the position.
        return articles.get(position).getCatalogId();
    }

    @Override
    public LibrarySearchHeaderViewHolder createHeaderViewHolder(ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_search_header_layout, parent, false);
        return new LibrarySearchHeaderViewHolder(view);
    }

    @Override
    public void bindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The interface passes a plain ViewHolder; the cast holds because headers are only made by
        // createHeaderViewHolder.
        bindHeaderViewHolder((LibrarySearchHeaderViewHolder) holder, position);
    }

    public void bindHeaderViewHolder(LibrarySearchHeaderViewHolder holder, int position) {
        Article article = articles.get(position);
        holder.headerText.setText(article.getCatalog().getTitleWithDate());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // There is a single view type, and onCreateViewHolder always builds a
        // LibrarySearchViewHolder, so this cast holds.
        bindSearchViewHolder((LibrarySearchViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSearchViewHolder(parent, viewType);
    }

    public LibrarySearchViewHolder createSearchViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.library_search_card_layout, parent, false);
        return new LibrarySearchViewHolder(view);
    }

    public void bindSearchViewHolder(LibrarySearchViewHolder holder, int position) {
        // Final so the click listener below can capture this row's article.
        final Article article = articles.get(position);
        holder.headline.setText(article.getHighlightedTitle());
        holder.catalogTitle.setText(article.getCatalog().getTitleWithDate());
        // Each optional view is null-checked, since findViewById returns null when the inflated
        // layout lacks that id.
        if (holder.image != null) {
            if (article.getImages().size() > 0) {
                loadImage(article, holder.image);
                // Visibility is set in both branches because a recycled holder may still be hidden
                // from an earlier article.
                holder.image.setVisibility(View.VISIBLE);
            }
            else {
                holder.image.setVisibility(View.GONE);
            }
        }
        if (holder.subtitleText != null) {
            String subtitle = article.getHighlightedSubtitle();
            if (subtitle != null && subtitle.length() > 0) {
                holder.subtitleText.setVisibility(View.VISIBLE);
                // Shown only for a non-null, non-empty subtitle; otherwise the view is removed
                // from layout.
                holder.subtitleText.setText(article.getHighlightedSubtitle());
            } else {
                holder.subtitleText.setVisibility(View.GONE);
            }
        }
        if (holder.contentText != null) {
            // The content appears later, when the background parse finishes.
            setHtmlText(holder.contentText, article.getContent());
        }
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set and cleared within the same call, around building and starting
                // the intent.
                if (!clickInProgress) {
                    clickInProgress = true;
                    final Intent intent = new Intent(activity, DynamicArticleActivity.class);
                    intent.putExtra("extra_customer", article.getCustomer());
                    intent.putExtra("extra_catalog_id", article.getCatalogId());
                    intent.putExtra("extra_type", 1);
                    // Scans the whole current result list, keeping only articles that match both
                    // customer and catalog id of the tapped one, in list order.
                    ArrayList<Article> filteredArticles = filterArticles(article.getCustomer(), article.getCatalogId(), articles);
                    intent.putExtra("extra_articles", filteredArticles);
                    intent.putExtra("extra_article_ref", article.getArticleRef());
                    intent.putExtra("extra_from_teaser_or_library", true);
                    intent.putExtra("extra_highlights", highlights);
                    activity.startActivity(intent);
                    clickInProgress = false;
                }
            }
        });
    }

    /**
     * Loads from local storage only; nothing is loaded unless the article has images and its first
     * image is non-null.
     */
    private void loadImage(Article article, ImageView imageView) {
        if (imageView != null) {

            if (article.getImages().size() > 0 && article.getImages().get(0) != null) {

                Image bestImage = null;

                // Preference order is landscape, then square, then portrait, taking the first
                // image of the first non-empty list; if all three are null or empty, nothing is
                // loaded.
                if (article.getLandscapeImages() != null && article.getLandscapeImages().size() > 0) {
                    bestImage = article.getLandscapeImages().get(0);
                }

                if (bestImage == null) {
                    if (article.getSquareImages() != null && article.getSquareImages().size() > 0) {
                        bestImage = article.getSquareImages().get(0);
                    }
                }

                if (bestImage == null) {
                    if (article.getPortraitImages() != null && article.getPortraitImages().size() > 0) {
                        bestImage = article.getPortraitImages().get(0);
                    }
                }

                if (bestImage != null) {
                    Image image = bestImage;
                    // The display URL is mapped to a local path, then to a storage file, and its
                    // absolute path is formatted through the file_absolute_path string resource
                    // before being passed to Glide.
                    String displayUrl = image.getDisplayUrl(false);
                    String localPath = image.getLocalPath(displayUrl);
                    File file = Storage.getStorage().getFile(localPath);
                    String fileAbsolutePath = file.getAbsolutePath();
                    String fileAbsolutePathPrefixed = Application.getAppResources().getString(R.string.file_absolute_path, fileAbsolutePath);

                    // The aspect ratio is applied before loading so the view is sized from the
                    // image's stored width and height.
                    if (imageView instanceof AspectImageView) {
                        ((AspectImageView) imageView).setAspectRatioFromSize(image.getWidth(), image.getHeight());
                    }

                    Glide.with(Application.getAppContext())
                            .load(fileAbsolutePathPrefixed)
                            .into(imageView);
                }

            }
        }

    }

    private void setHtmlText(final TextView textView, final String html) {
        // Html.fromHtml runs in doInBackground; onPostExecute applies the result on the main
        // thread. SERIAL_EXECUTOR runs these tasks one at a time in submission order.
        new AsyncTask<Void, Void, Spanned>() {
            @Override
            protected Spanned doInBackground(Void... params) {
                return fromHtml();
            }

            @Override
            protected void onPostExecute(Spanned htmlSpannedString) {
                showText(htmlSpannedString);
            }

            protected Spanned fromHtml(Void... voids) {
                return Html.fromHtml(html);
            }

            protected void showText(Spanned s) {
                Spanned useSpannedString;

                // Longer text is shortened, e.g. a 500-character result keeps characters 0 to 398;
                // 400 or fewer are kept whole.
                if (s.length() > 400) {
                    useSpannedString = (Spanned) s.subSequence(0, 399);
                } else {
                    useSpannedString = s;
                }

                // An empty parse result hides the view instead of leaving a blank gap.
                if (useSpannedString.length() > 0) {
                    textView.setVisibility(View.VISIBLE);
                    try {
                        textView.setText(useSpannedString);
                    } catch (Exception e) {
                    }
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * A null or empty list gives an empty list; matches keep their original order.
     */
    private ArrayList<Article> filterArticles(String customer, int catalogID, List<Article> list) {
        final ArrayList<Article> filteredList = new ArrayList<>();

        if(list != null && list.size() > 0) {
            for (final Article article : list) {
                if (article.getCustomer().equals(customer) && article.getCatalogId() == catalogID) {
                    filteredList.add(article);
                }
            }
        }

        return filteredList;
    }
}
