/*
 * Mirrors the live fragments of a FragmentStatePagerAdapter in a SparseArray keyed by position:
 * added when the pager instantiates an item and dropped when it destroys one, so callers can reach
 * the fragment at a position while it exists.
 */
package com.velrotor.reader.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * A FragmentStatePagerAdapter that keeps the fragments it has made, by position, while they live.
 */
public abstract class RegisteringFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Holds only positions between instantiateItem and destroyItem; a lookup for any other
     * position returns null.
     */
    private final SparseArray<Fragment> registeredFragments = new SparseArray<>();
    private boolean skipRestore;

    public RegisteringFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    public Fragment getRegisteredFragment(int position) {
        return registeredFragments.get(position);
    }

    public SparseArray<Fragment> getRegisteredFragments() {
        return registeredFragments;
    }

    /** Starts clean: no fragment is kept and saved page states are not restored. */
    public void reset() {
        registeredFragments.clear();
        // From here on restoreState is ignored for the rest of this adapter's life, so pages are
        // built afresh rather than restored from old saved state.
        skipRestore = true;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (!skipRestore) {
            super.restoreState(state, loader);
        }
    }
}
