/*
 * Holds a list row with a single button; the adapter that creates it attaches the click action and
 * sets the text.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.view.View;
import android.widget.Button;

import com.velrotor.reader.R;

public class ListButtonViewHolder extends ViewHolder {
    final Button button;
    public ListButtonViewHolder(View view) {
        super(view);
        button = (Button) view.findViewById(R.id.button);
    }
}
