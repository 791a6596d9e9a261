/*
 * Caches the views of one teaser card so binding code does not search the layout again. Every
 * child is looked up inside the article_teaser group rather than the whole item view.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrotor.reader.R;

/**
 * This is a view holder for kiosk teasers
 */

public class TeaserCardViewHolder extends ViewHolder {
    public ViewGroup teaser;
    public ImageView image;
    public LinearLayout textLayout;
    public TextView headline;
    public TextView subtitle;
    public TextView content;
    public TextView pageNumber;
    public TextView category;

    public TeaserCardViewHolder(View itemView) {
        super(itemView);
        teaser = (ViewGroup) itemView.findViewById(R.id.article_teaser);
        // An id missing from the inflated layout leaves the matching field null, since
        // findViewById returns null for views it cannot find.
        image = (ImageView) teaser.findViewById(R.id.article_image);
        textLayout = (LinearLayout) teaser.findViewById(R.id.article_card_text_layout);
        headline = (TextView) teaser.findViewById(R.id.article_headline);
        subtitle = (TextView) teaser.findViewById(R.id.article_subtitle_text);
        content = (TextView) teaser.findViewById(R.id.article_content_text);
        pageNumber = (TextView) teaser.findViewById(R.id.article_page_number);
        category = (TextView) teaser.findViewById(R.id.article_category);
    }
}
