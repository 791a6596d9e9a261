/*
 * Fills a teaser card view holder from a Teaser and, when the card is tapped, opens that teaser's
 * article. bind calls populate and then bindClickListener. populate sets the category, headline,
 * page, image and text-layout weights, and starts a background HTML parse for the blurb. It ends
 * with applyReadDimming, so read teasers are faded and their images turned gray. A weak map of
 * per-TextView tokens makes sure a recycled view shows only the blurb from its latest bind. On
 * tap, a background task looks up the catalog in the database. If the catalog holds the article, a
 * DynamicArticleActivity intent is started; otherwise the activity opens the provisional content
 * at the teaser's ref id.
 */
package com.velrotor.reader.ui;

import android.content.Intent;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.BaseActivity;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Provisional;
import com.velrotor.reader.model.content.Teaser;
import com.velrotor.reader.model.database.DatabaseHelper;
import com.velrotor.reader.ui.kioskcontent.TeaserCardViewHolder;
import com.velrotor.reader.view.AspectImageView;
import com.velrotor.reader.view.TopCropImageView;
import com.velrotor.reader.view.images.GlideHelper;

import java.util.Map;
import java.util.WeakHashMap;

public class ArticleTeaserCardHelper {
    public static final String TAG = ArticleTeaserCardHelper.class.getSimpleName();

    final BaseActivity activity;
    /**
     * Given to a found catalog through copyAuthenticateResponse, and to openProvisional when the
     * catalog has no such article.
     */
    final Provisional provisional;
    /**
     * Read only by populate, so a change made through setVisible affects only cards bound after
     * it.
     */
    private boolean visible = true;
    /**
     * Built lazily by getGrayFilter and then shared by every grayed image of this helper.
     */
    private ColorMatrixColorFilter grayFilter;
    /**
     * Height of the text layout params built in populate; it falls back to MATCH_PARENT when the
     * dimension resolves to zero or less.
     */
    private final int textLayoutHeight;
    /**
     * Weak keys let dropped TextViews leave the map; each value is compared only by identity, to
     * tell whether a finished parse is still current.
     */
    private final Map<TextView, Object> blurbTokens = new WeakHashMap<>();

    public ArticleTeaserCardHelper(BaseActivity activity, Provisional provisional) {
        this.activity = activity;
        this.provisional = provisional;
        int height = Application.getAppResources().getDimensionPixelSize(R.dimen.teaser_card_text_layout_height);
        textLayoutHeight = height > 0 ? height : ViewGroup.LayoutParams.MATCH_PARENT;
    }

    public void bind(final Teaser teaser, TeaserCardViewHolder holder) {
        populate(teaser, holder);
        bindClickListener(teaser, holder);
    }

    public void applyReadDimming(final Teaser teaser, TeaserCardViewHolder holder) {
        // A null teaser or a disabled resource flag returns before any alpha or filter is touched,
        // so a recycled view keeps whatever dimming it had before.
        if (teaser == null || !Application.getAppResources().getBoolean(R.bool.should_dim_read_articles)) {
            return;
        }
        boolean isRead = teaser.isRead();
        if (holder.category != null) {
            holder.category.setAlpha(isRead ? 0.5f : 1.0f);
        }
        if (holder.headline != null) {
            holder.headline.setAlpha(isRead ? 0.5f : 1.0f);
        }
        if (holder.pageNumber != null) {
            holder.pageNumber.setAlpha(isRead ? 0.5f : 1.0f);
        }
        // The gray filter is applied only when the teaser has a non-empty image URL; the same rule
        // populate uses to show the image.
        if (holder.image != null && teaser.getImage() != null && teaser.getImage().length() > 0) {
            setGrayscale(holder.image, isRead);
        }
        if (holder.content != null) {
            holder.content.setAlpha(!isRead ? 1.0f : 0.5f);
        }
    }

    private void bindClickListener(final Teaser teaser, TeaserCardViewHolder holder) {
        holder.teaser.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // A null teaser still gets a listener, but its clicks do nothing.
                if (teaser != null) {
                    activity.setProgressVisible(true);
                    new AsyncTask<Void, Void, Catalog>() {
                        @Override
                        protected Catalog doInBackground(Void... params) {
                            return loadCatalog(params);
                        }

                        @Override
                        protected void onPostExecute(Catalog catalog) {
                            openArticle(catalog);
                        }

                        // Written by loadCatalog inside doInBackground and read by openArticle in
                        // onPostExecute, which AsyncTask runs after the background step finishes.
                        public boolean catalogFound;
                        protected Catalog loadCatalog(Void... params) {
                            Catalog catalog = DatabaseHelper.getInstance().getCatalog(teaser.getCustomer(), teaser.getCatalog());
                            // A catalog that exists but lacks the teaser's ref id counts as not
                            // found, so the provisional path is used.
                            catalogFound = catalog != null && catalog.hasArticle(teaser.getRefId());
                            // Authentication data is copied from the provisional onto the catalog
                            // on the background thread, before the article intent is built.
                            if (catalog != null && catalogFound) catalog.copyAuthenticateResponse(provisional);
                            return catalog;
                        }

                        protected void openArticle(Catalog catalog) {
                            // Decided by the flag, not by the catalog argument, so a non-null
                            // catalog without the article still takes the else branch.
                            if (catalogFound) {
                                Intent intent = createArticleIntent(teaser.getCustomer(), teaser.getCatalog(), teaser.getRefId());
                                activity.startActivityForResult(intent, 1002);
                                activity.setProgressVisible(false);
                            } else {
                                activity.openProvisional(provisional, teaser.getRefId(), false, 0);
                            }
                        }

                    }.execute();
                }
            }
        });
    }

    private void populate(Teaser teaser, TeaserCardViewHolder holder) {
        if (teaser != null) {
            if (holder.category != null) {
                holder.category.setVisibility(visible ? View.VISIBLE : View.GONE);
                // A null or empty category falls back to the generic article string resource.
                if (!TextUtils.isEmpty(teaser.getCategory())) {
                    holder.category.setText(teaser.getCategory());
                } else {
                    holder.category.setText(Application.getAppResources().getString(R.string.article));
                }
            }

            holder.headline.setText(teaser.getTitle());

            if (holder.pageNumber != null) {
                holder.pageNumber.setText(Application.getAppResources().getString(R.string.page, teaser.getPage()));
            }

            if (holder.image != null) {
                if (teaser.getImage() != null && teaser.getImage().length() > 0) {
                    holder.image.setVisibility(View.VISIBLE);
                    if (holder.textLayout != null) {
                        // With a width of 0, the layout weight sets the text's share of the row: 6
                        // when an image is shown, and 10 in the branch below when it is hidden.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                0, textLayoutHeight, 6f);
                        holder.textLayout.setLayoutParams(layoutParams);
                    }
                    // A square image is fitted and centered; otherwise only a TopCropImageView is
                    // switched to MATRIX, and other image views keep their scale type.
                    if (teaser.getSquareImage() != null) {
                        holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    } else if (holder.image instanceof TopCropImageView) {
                        holder.image.setScaleType(ImageView.ScaleType.MATRIX);
                    }
                    // The aspect ratio comes from the teaser's stated size and is set before the
                    // load, so the view can size itself before the bitmap arrives.
                    if (holder.image instanceof AspectImageView) {
                        ((AspectImageView) holder.image).setAspectRatioFromSize(teaser.getImageWidth(), teaser.getImageHeight());
                    }
                    loadImage(teaser.getImage(), holder.image);
                } else {
                    holder.image.setVisibility(View.GONE);
                    if (holder.textLayout != null) {
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                0, textLayoutHeight, 10f);
                        holder.textLayout.setLayoutParams(layoutParams);
                    }
                }
            }

            if (holder.subtitle != null) {
                holder.subtitle.setVisibility(View.GONE);
            }

            if (holder.content != null) {
                String blurb = teaser.getBlurb();
                // The literal text "null" counts as no blurb. Removing the token makes any parse
                // still pending for this recycled view drop its result.
                if (blurb == null || blurb.length() <= 0 || blurb.equals("null")) {
                    blurbTokens.remove(holder.content);
                    holder.content.setVisibility(View.GONE);
                } else {
                    holder.content.setVisibility(View.VISIBLE);
                    setHtmlTextAsync(holder.content, blurb);
                }
            }
        }
        // Runs even when the teaser is null; applyReadDimming then returns at once.
        applyReadDimming(teaser, holder);
    }

    private void setHtmlTextAsync(final TextView textView, final String html) {
        // A fresh object per call; putting it in the map makes every earlier task for this
        // TextView stale.
        final Object token = new Object();
        blurbTokens.put(textView, token);
        new AsyncTask<Void, Void, Spanned>() {
            @Override
            protected Spanned doInBackground(Void... params) {
                return parseHtml(params);
            }

            @Override
            protected void onPostExecute(Spanned spanned) {
                // If a view is bound to teaser A and then to teaser B, A's parse finishes and
                // finds B's token, so it returns without touching the view.
                if (blurbTokens.get(textView) != token) {
                    return;
                }
                display(spanned);
            }

            // Runs on THREAD_POOL_EXECUTOR, so several blurbs can parse at the same time and may
            // finish in any order, hence the token check.
            protected Spanned parseHtml(Void... params) {
                return Html.fromHtml(html);
            }

            protected void display(Spanned spanned) {
                // A 1500-character result is cut to its first 1199 characters; a result of 1200
                // characters or fewer is kept whole.
                Spanned text = spanned.length() > 1200 ? (Spanned) spanned.subSequence(0, 1199) : spanned;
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
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void loadImage(String url, ImageView imageView) {
        // A null or empty URL starts no Glide request.
        if (imageView != null && url != null && url.length() > 0) {
            // The application context ties the request to the app, not to the activity. A failed
            // load shows the missing-image drawable.
            Glide.with(Application.getAppContext())
            .load(url)
            .error(R.drawable.missing_image_landscape)
            .diskCacheStrategy(GlideHelper.getDefaultOption())
            .into(imageView);
        }
    }

    private void setGrayscale(ImageView imageView, boolean gray) {
        if (gray) {
            imageView.setColorFilter(getGrayFilter());
        } else {
            imageView.setColorFilter(null);
        }
    }

    private ColorMatrixColorFilter getGrayFilter() {
        if (grayFilter == null) {
            ColorMatrix matrix = new ColorMatrix();
            // A saturation of 0 strips all color, leaving only luminance.
            matrix.setSaturation(0);
            grayFilter = new ColorMatrixColorFilter(matrix);
        }
        return grayFilter;
    }

    /**
     * Builds an explicit intent for DynamicArticleActivity with the customer, catalog id, ref id,
     * type 1 and a flag marking the teaser origin.
     */
    final Intent createArticleIntent(String customer, int catalogId, String refId) {
        Intent intent = new Intent(activity, DynamicArticleActivity.class);
        intent.putExtra("extra_customer", customer);
        intent.putExtra("extra_catalog_id", catalogId);
        intent.putExtra("extra_type", 1);
        intent.putExtra("extra_article_ref", refId);
        intent.putExtra("extra_from_teaser_or_library", true);
        return intent;
    }

    /**
     * Cards that are already bound are not redrawn; the value is applied on their next bind.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
