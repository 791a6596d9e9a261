package com.velrotor.reader.settings;

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities;
import com.velrotor.reader.utilities.storage.Storage;

import java.lang.reflect.Field;

/**
 * Robolectric keeps the app's static fields between the tests of a class, while each test gets a new
 * application: drops the ones that hold the previous test's preferences and storage folders.
 */
final class Fresh {
    /**
     * Call this first in every test, before anything reads preferences or storage, so both are
     * rebuilt for the current application.
     */
    static void statics() throws Exception {
        set(ReaderPreferenceUtilities.class, "sp", null);
        set(Storage.class, "instance", null);
    }

    /**
     * Static fields only, since the target is null. A renamed field fails with
     * NoSuchFieldException.
     */
    private static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
