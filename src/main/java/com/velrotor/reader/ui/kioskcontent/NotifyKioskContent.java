package com.velrotor.reader.ui.kioskcontent;

/**
 * A kiosk page told by the pager adapter that it became the current page, or a neighbour of it.
 */
public interface NotifyKioskContent {
    /**
     * Called on the page that became current; its neighbours get onAdjacentContentSelected.
     */
    void onContentSelected();

    void onAdjacentContentSelected();
}
