/*
 * Finds the views of an issue cover card once per inflated item. placeholderCard must exist, since
 * text, dateText and image are looked up inside it; articlesButton, sectionsCard and
 * sectionsRecyclerView are looked up on the whole item. Any of these may be null when the layout
 * lacks them, and FrontPageCardHelper checks text, dateText and articlesButton before using them.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import android.support.v7.widget.LinearSnapHelper;
import com.velrotor.reader.R;
import com.velrotor.reader.view.AspectImageView;

public class FrontPageCardViewHolder extends ViewHolder {
    public final CardView placeholderCard;
    public CardView sectionsCard;
    public final RecyclerView sectionsRecyclerView;
    public final AspectImageView image;
    public final TextView text;
    public final TextView dateText;
    public final Button articlesButton;

    public FrontPageCardViewHolder(View itemView) {
        super(itemView);

        placeholderCard = (CardView) itemView.findViewById(R.id.front_page_card_view_placeholder);
        text = (TextView) placeholderCard.findViewById(R.id.kiosk_frontpage_text);
        dateText = (TextView) placeholderCard.findViewById(R.id.kiosk_frontpage_date);
        image = (AspectImageView) placeholderCard.findViewById(R.id.front_page_image);
        articlesButton = (Button) itemView.findViewById(R.id.cover_card_quick_button_articles);
        sectionsCard = (CardView) itemView.findViewById(R.id.sections_overview_card);
        sectionsRecyclerView = (RecyclerView) itemView.findViewById(R.id.sections_recycler_view);

        // Attach a start-gravity helper to the sections list
        if(sectionsRecyclerView != null) {
            // LinearSnapHelper settles each scroll so the item nearest the list's centre is
            // centred; it is attached once here, since a second helper on the same list would
            // throw IllegalStateException.
            LinearSnapHelper helper = new LinearSnapHelper();
            helper.attachToRecyclerView(sectionsRecyclerView);
        }
    }
}
