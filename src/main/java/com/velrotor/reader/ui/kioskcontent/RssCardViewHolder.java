/*
 * Holds the views of one RSS card, found once by id so that binding need not search the layout
 * again.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;

public class RssCardViewHolder extends ViewHolder {

    public final FrameLayout rootLayout;

    public final ImageView image;
    public final TextView category;
    public final TextView headline;
    public final TextView contentText;
    public final TextView time;

    /**
     * RssListAdapter builds this holder from three different card layouts; each must contain these
     * ids, since findViewById gives null for any id that is missing.
     */
    public RssCardViewHolder(View itemView) {
        super(itemView);
        rootLayout = (FrameLayout) itemView.findViewById(R.id.rss_root_layout);
        image = (ImageView) itemView.findViewById(R.id.rss_image);
        category = (TextView) itemView.findViewById(R.id.rss_category);
        headline = (TextView) itemView.findViewById(R.id.rss_headline);
        contentText = (TextView) itemView.findViewById(R.id.rss_content_text);
        time = (TextView) itemView.findViewById(R.id.rss_time);
    }
}
