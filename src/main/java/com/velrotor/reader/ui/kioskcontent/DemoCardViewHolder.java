/*
 * Finds the demo card's views once per inflated item: the card by id in the item, then every other
 * view inside that card, so the layout must contain demo_issue_card_view or the constructor throws
 * NullPointerException. The public final fields are read by DemoCardHelper when it binds and
 * colors the card.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrotor.reader.R;
import com.velrotor.reader.view.AspectImageView;

public class DemoCardViewHolder extends ViewHolder {
    public final CardView cardView;
    public final AspectImageView image;
    public final TextView text;
    public final ImageView downloadIcon;
    public final TextView downloadText;
    public final Button closeButton;
    public final Button openButton;

    public DemoCardViewHolder(View itemView) {
        super(itemView);
        cardView = (CardView) itemView.findViewById(R.id.demo_issue_card_view);
        image = (AspectImageView) cardView.findViewById(R.id.demo_issue_image_view);
        text = (TextView) cardView.findViewById(R.id.demo_card_text);
        downloadIcon = (ImageView) cardView.findViewById(R.id.demo_card_free_download_imageview);
        downloadText = (TextView) cardView.findViewById(R.id.demo_card_free_download_text);
        closeButton = (Button) cardView.findViewById(R.id.demo_card_close_button);
        openButton = (Button) cardView.findViewById(R.id.demo_card_open_button);
    }
}
