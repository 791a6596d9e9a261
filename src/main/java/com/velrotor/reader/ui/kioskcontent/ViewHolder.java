package com.velrotor.reader.ui.kioskcontent;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/** Base of the kiosk card holders; mView is the card's root view. */
public class ViewHolder extends RecyclerView.ViewHolder {
    /**
     * The same object as itemView.
     */
    public final View mView;

    public ViewHolder(View itemView) {
        super(itemView);
        mView = itemView;
    }
}
