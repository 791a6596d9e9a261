/*
 * Holds the category card's title and nested teaser list, found once per inflated item;
 * CategoryListCardHelper reads these package-private fields when binding.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.velrotor.reader.R;

public class CategoryListCardViewHolder extends ViewHolder {
    final CardView cardView;
    final TextView categoryTitle;
    final RecyclerView recyclerView;

    public CategoryListCardViewHolder(View itemView) {
        super(itemView);
        cardView = (CardView) itemView.findViewById(R.id.category_list_card);
        categoryTitle = (TextView) itemView.findViewById(R.id.category);
        recyclerView = (RecyclerView) itemView.findViewById(R.id.category_list_recycler_view);
    }
}
