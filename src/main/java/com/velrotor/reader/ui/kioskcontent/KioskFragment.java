/*
 * Contract for a titled tab fragment, plus a scroll-offset callback.
 */
package com.velrotor.reader.ui.kioskcontent;

public interface KioskFragment {
    String getTitle();

    public interface OnScrolledListener {
        void onScrolled(int position, int scrollOffset, int dy);
    }
}
