/*
 * Holds a list row showing the loading-more indicator, which is found once by id when the holder
 * is created.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;

import com.velrotor.reader.R;

public class LoadingMoreViewHolder extends ViewHolder {
    public final View loadingView;

    public LoadingMoreViewHolder(View itemView) {
        super(itemView);
        loadingView = itemView.findViewById(R.id.loading_more_content);
    }
}
