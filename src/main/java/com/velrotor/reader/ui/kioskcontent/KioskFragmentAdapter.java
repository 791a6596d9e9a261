/*
 * Abstract base for kiosk tab pager adapters, built on RegisteringFragmentStatePagerAdapter;
 * subclasses handle item changes, refresh and release, and expose their provisionals list.
 */
package com.velrotor.reader.ui.kioskcontent;

import android.support.v4.app.FragmentManager;

import com.velrotor.reader.adapters.RegisteringFragmentStatePagerAdapter;
import com.velrotor.reader.model.content.Provisional;

import java.util.List;

public abstract class KioskFragmentAdapter extends RegisteringFragmentStatePagerAdapter {
    public KioskFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    public abstract void onItemChanged(int position);

    public abstract void refresh();

    public abstract void release();

    public abstract List<Provisional> getProvisionals();
}
