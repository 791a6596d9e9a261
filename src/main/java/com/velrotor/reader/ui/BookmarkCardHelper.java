/*
 * Binds an Article into a bookmark list row: headline, catalog title, optional subtitle, first
 * image and a shortened HTML preview of the content. Each bind stores the holder in a field, and
 * bindArticle uses that field, so the helper works on the row from its latest bind. An image comes
 * from a local Storage file when one exists. Otherwise the remote display URL is loaded while a
 * DownloadArticleImagesTask fetches the article's images in the background. The HTML preview is
 * parsed off the UI thread on the serial executor, so previews are parsed one after another in the
 * order they were bound.
 */
package com.velrotor.reader.ui;

import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Article;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.model.network.DownloadArticleImagesTask;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AspectImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class BookmarkCardHelper {
    public static final String TAG = BookmarkCardHelper.class.getSimpleName();

    /**
     * Replaced on every bind; the methods below read it instead of taking the holder as a
     * parameter.
     */
    private BookmarksContentAdapter.ViewHolder holder;

    public void bind(final Article article, BookmarksContentAdapter.ViewHolder holder) {
        this.holder = holder;
        bindArticle(article);
    }

    private void bindArticle(Article article) {
        if (article != null) {
            holder.headline.setText(article.getHeadline());
            // Requires the article to have a catalog, since its title is read without a check.
            holder.catalogTitle.setText(article.getCatalog().getTitle());
            if (holder.image != null) {
                // The image view is shown only for a non-empty images list; loadArticleImage can
                // still hide it when no image is found.
                if (article.getImages().size() > 0) {
                    loadArticleImage(article, holder.image);
                    holder.image.setVisibility(View.VISIBLE);
                } else {
                    holder.image.setVisibility(View.GONE);
                }
            }
            if (holder.subtitle != null) {
                String subtitle = article.getSubtitle();
                if (subtitle != null && subtitle.length() > 0) {
                    holder.subtitle.setText(article.getSubtitle());
                    holder.subtitle.setVisibility(View.VISIBLE);
                } else {
                    // Hidden when the article has no subtitle; shown again for one that has.
                    holder.subtitle.setVisibility(View.GONE);
                }
            }
            if (holder.contentText != null) {
                // The full content is parsed; display then trims the result.
                setHtmlTextAsync(holder.contentText, article.getContent());
            }
        }
    }

    private void setHtmlTextAsync(final TextView textView, final String html) {
        new AsyncTask<Void, Void, Spanned>() {
            @Override
            protected Spanned doInBackground(Void... params) {
                return parseHtml(params);
            }

            @Override
            protected void onPostExecute(Spanned spanned) {
                display(spanned);
            }

            protected Spanned parseHtml(Void... params) {
                return Html.fromHtml(html);
            }

            protected void display(Spanned spanned) {
                // A 1000-character result is cut to its first 399 characters; a result of 400
                // characters or fewer is kept whole.
                Spanned text = spanned.length() > 400 ? (Spanned) spanned.subSequence(0, 399) : spanned;
                if (text.length() > 0) {
                    textView.setVisibility(View.VISIBLE);
                    try {
                        textView.setText(text);
                    } catch (Exception ignore) {
                        // text that cannot be displayed is skipped
                    }
                } else {
                    textView.setVisibility(View.GONE);
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    private void loadArticleImage(Article article, ImageView imageView) {
        if (imageView != null) {
            Image image = findImage(article);
            if (image != null) {
                Storage storage = Storage.getStorage();
                String imageUrl = image.getDisplayUrl(false);
                // The local path is derived from the display URL, so the file checked here is the
                // cached copy of that same URL.
                File file = storage.getFile(image.getLocalPath(imageUrl));
                // An existing file is shown through the file_absolute_path string resource wrapped
                // around its absolute path; otherwise the remote URL is used.
                String url = file.exists()
                        ? Application.getAppResources().getString(R.string.file_absolute_path, file.getAbsolutePath())
                        : imageUrl;

                // load the single image in background
                if (!file.exists()) {
                    // Downloads the images for the whole article in the background. The current
                    // Glide load still uses the remote URL, and the local file is used only on a
                    // later bind.
                    DownloadArticleImagesTask task = new DownloadArticleImagesTask();
                    List<Article> list = new ArrayList<>(1);
                    list.add(article);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, list);
                }

                imageView.setVisibility(View.VISIBLE);
                if (imageView instanceof AspectImageView) {
                    ((AspectImageView) imageView).setAspectRatioFromSize(image.getWidth(), image.getHeight());
                }
                Glide.with(Application.getAppContext())
                        .load(url)
                        .into(imageView);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns the first image of the article, or null when the images list is null or empty.
     */
    private Image findImage(Article article) {
        Image thumbnail = null;
        if (article.getImages() != null && article.getImages().size() > 0) {
            thumbnail = article.getImages().get(0);
        }
        if (thumbnail == null) {
            if (article.getImages() != null && article.getImages().size() > 0) {
                thumbnail = article.getImages().get(0);
            }
        }
        if (thumbnail == null) {
            if (article.getImages() != null && article.getImages().size() > 0) {
                thumbnail = article.getImages().get(0);
            }
        }
        return thumbnail;
    }
}
