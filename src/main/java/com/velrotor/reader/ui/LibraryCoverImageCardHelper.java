/*
 * Binds the cover card of a top story in the library and builds the intent that opens an article
 * from it. bindCoverImage sets the headline from HTML, chooses one image path and hands it to
 * Glide, and loads the catalog's front-page thumbnail from local storage only. Image choice
 * prefers a stored large file, then the remote large URL on Wi‑Fi, then the medium image (local
 * file if stored, else its URL). The catalog passed to the constructor is used only for the
 * front-page view.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.velrotor.reader.Application;
import com.velrotor.reader.DynamicArticleActivity;
import com.velrotor.reader.R;
import com.velrotor.reader.model.content.Catalog;
import com.velrotor.reader.model.content.Image;
import com.velrotor.reader.ui.librarycontent.LibraryItemAdapter;
import com.velrotor.reader.ui.librarycontent.TopStoryCoverData;
import com.velrotor.reader.utilities.network.NetworksUtilityKt;
import com.velrotor.reader.utilities.storage.Storage;
import com.velrotor.reader.view.AspectImageView;
import com.velrotor.reader.view.TopCropImageView;

import java.io.File;

public class LibraryCoverImageCardHelper {
    public static final String TAG = LibraryCoverImageCardHelper.class.getSimpleName();
    private final Catalog catalog;

    public LibraryCoverImageCardHelper(Catalog catalog) {

        this.catalog = catalog;

    }

    /**
     * Nothing is bound when topStoryCoverData is null.
     */
    public void bindCoverImage(TopStoryCoverData topStoryCoverData, LibraryItemAdapter.LibraryCoverImageViewHolder viewHolder) {

        if (topStoryCoverData != null) {
            viewHolder.headlineView.setText(Html.fromHtml(topStoryCoverData.getTitle()));

            if (viewHolder.imageView != null) {
                if (topStoryCoverData.getImage() != null) {
                    Image image = topStoryCoverData.getImage();

                    viewHolder.imageView.setVisibility(View.VISIBLE);

                    // TopCropImageView views get MATRIX scaling.
                    if (viewHolder.imageView instanceof TopCropImageView) {
                        viewHolder.imageView.setScaleType(ImageView.ScaleType.MATRIX);
                    }

                    if (viewHolder.imageView instanceof AspectImageView) {
                        ((AspectImageView) viewHolder.imageView).setAspectRatioFromSize(image.getWidth(), image.getHeight());
                    }

                    // Starts with the medium URL and swaps in its stored file when it exists; with
                    // no medium URL the path starts empty.
                    String imagePath = image.getMediumUrl();
                    if (imagePath != null) {
                        String mediumLocalPath = image.getLocalPath(imagePath);
                        File mediumImageFile = Storage
                                .getStorage()
                                .getFile(mediumLocalPath);
                        if (mediumImageFile.exists()) {
                            imagePath = "file://" + mediumImageFile.getAbsolutePath();
                        }
                    } else {
                        imagePath = "";
                    }

                    // A large image overrides the medium choice only if it is stored locally or
                    // Wi‑Fi is connected; e.g. medium stored, large not stored, no Wi‑Fi, so the
                    // stored medium file is loaded.
                    String largeImagePath = image.getLargeUrl();
                    if (largeImagePath != null) {
                        String largeLocalPath = image.getLocalPath(largeImagePath);
                        File largeImageFile = Storage
                                .getStorage()
                                .getFile(largeLocalPath);
                        if (largeImageFile.exists()) {
                            imagePath = "file://" + largeImageFile.getAbsolutePath();
                        } else if (NetworksUtilityKt.isWifiConnected()) {
                            imagePath = largeImagePath;
                        }
                    }
                    // If neither medium nor large URL exists, the empty path reaches loadImage and
                    // clears the view.
                    loadImage(imagePath, viewHolder.imageView);
                } else {
                    viewHolder.imageView.setVisibility(View.GONE);
                }
            }


            if (viewHolder.frontPageImage != null) {
                // Sizes the front-page view from the catalog's width and height before loading.
                viewHolder.frontPageImage.setAspectRatioFromSize(catalog.getWidth(), catalog.getHeight());
                String localPath = catalog.getThumbnailPath(1);
                File file = Storage
                        .getStorage()
                        .getFile(localPath);
                // The front page is shown only from a stored file; otherwise the view is hidden
                // and nothing is fetched.
                if (file.exists()) {
                    String fileAbsolutePath = file.getAbsolutePath();
                    String fileAbsolutePathPrefixed = Application.getAppResources().getString(R.string.file_absolute_path, fileAbsolutePath);

                    viewHolder.frontPageImage.setVisibility(View.VISIBLE);
                    // Integer.MIN_VALUE for both sizes is Glide's value for loading at the image's
                    // original size; the placeholder shows until loading finishes.
                    Glide.with(Application.getAppContext())
                            .load(fileAbsolutePathPrefixed)
                            .override(Integer.MIN_VALUE, Integer.MIN_VALUE)
                            .placeholder(R.drawable.card_front_page_placeholder)
                            .into(viewHolder.frontPageImage);
                } else {
                    viewHolder.frontPageImage.setVisibility(View.GONE);
                }
            }
        }
    }

    private void loadImage(String imagePath, ImageView imageView) {
        if (imageView != null) {
            // An empty or null path loads nothing, so the view is cleared of any earlier image.
            if (imagePath != null && imagePath.length() > 0) {
                Glide.with(Application.getAppContext())
                        .load(imagePath)
                        .into(imageView);
            } else {
                Glide.with(Application.getAppContext())
                        .load((String) null)
                        .into(imageView);
            }
        }
    }

    /**
     * Sets the same extras as the search-card tap except the article list and highlights, and adds
     * extra_reorder_article_to_front.
     */
    public static Intent createIntent(Context context, String customerID, int catalogID, String articleReferenceKey) {
        Intent intent = new Intent(context, DynamicArticleActivity.class);
        intent.putExtra("extra_customer", customerID);
        intent.putExtra("extra_catalog_id", catalogID);
        intent.putExtra("extra_type", 1);
        intent.putExtra("extra_article_ref", articleReferenceKey);
        intent.putExtra("extra_from_teaser_or_library", true);
        intent.putExtra("extra_reorder_article_to_front", true);
        return intent;
    }
}
