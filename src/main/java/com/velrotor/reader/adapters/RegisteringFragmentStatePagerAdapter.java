package com.velrotor.reader.adapters;

import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Keeps the fragments the pager has instantiated, by position, so callers can reach the live pages.
 */
public abstract class RegisteringFragmentStatePagerAdapter extends FragmentStatePagerAdapter {
    private final SparseArray<Fragment> registeredFragments = new SparseArray<>();
    private boolean restore = true;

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

    /** Forgets the registered pages and makes the adapter ignore saved pager state. */
    public void reset() {
        registeredFragments.clear();
        restore = false;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (restore) {
            super.restoreState(state, loader);
        }
    }
}
