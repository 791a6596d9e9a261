/*
 * Builds each row with ArrayAdapter's own view handling, then replaces the text with the
 * provider's label and puts its icon at the start. Recycled rows go through the same steps, so
 * each row shows only its own provider.
 */
package com.velrotor.reader.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velrotor.reader.R;

import java.util.List;

/**
 * Rows of the share chooser: each share target's label with its app icon.
 */
public class ChooserArrayAdapter extends ArrayAdapter<ShareDialog.ShareProvider> {

    public ChooserArrayAdapter(Context context, int resource, List<ShareDialog.ShareProvider> providers) {
        // getView casts the whole row to TextView, so the layout resource must be a single
        // TextView with id text1.
        super(context, resource, android.R.id.text1, providers);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) super.getView(position, convertView, parent);
        ShareDialog.ShareProvider provider = getItem(position);
        view.setText(provider.label);
        if (provider.icon != null) {
            int size = view.getResources().getDimensionPixelSize(R.dimen.share_icon_size);
            // A compound drawable is drawn within its bounds, so without them the icon would not
            // appear; every icon is given the same square size from share_icon_size.
            provider.icon.setBounds(0, 0, size, size);
        }
        // A null icon also clears any icon a recycled row still carried.
        view.setCompoundDrawablesRelative(provider.icon, null, null, null);
        return view;
    }
}
