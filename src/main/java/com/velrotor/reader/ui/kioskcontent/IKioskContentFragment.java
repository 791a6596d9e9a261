/*
 * Adds to KioskFragment a reload call, a Provisional getter and a content-ready callback.
 */
package com.velrotor.reader.ui.kioskcontent;

import com.velrotor.reader.model.content.Provisional;

public interface IKioskContentFragment extends KioskFragment {
    void reload();

    Provisional getProvisional();

    void onContentReady();
}
