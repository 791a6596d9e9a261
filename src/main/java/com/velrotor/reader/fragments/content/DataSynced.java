package com.velrotor.reader.fragments.content;

/**
 * Called once bookmark data is in step, with whether the sync succeeded.
 */
public interface DataSynced {
    /**
     * Receives true only when the sync succeeded, false when it failed.
     */
    void onDataSynced(boolean success);
}
