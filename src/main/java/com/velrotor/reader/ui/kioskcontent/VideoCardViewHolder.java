/*
 * Caches the card, thumbnail, title and description views of a video card for YouTubeCardHelper to
 * bind.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;

public class VideoCardViewHolder extends ViewHolder {
    public final CardView cardView;
    public final ImageView thumbnail;
    public final TextView title;
    public final TextView description;

    public VideoCardViewHolder(View v) {
        super(v);
        cardView = (CardView) v.findViewById(R.id.youtube_content_cardview);
        // Children are found inside the card view. A layout without the description view leaves
        // that field null, which the binder tolerates.
        thumbnail = (ImageView) cardView.findViewById(R.id.youtube_content_thumbnail);
        title = (TextView) cardView.findViewById(R.id.youtube_content_title);
        description = (TextView) cardView.findViewById(R.id.video_description_text);
    }
}
