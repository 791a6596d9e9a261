/*
 * Contract for model objects stored as rows: a table name plus column values.
 */
package com.velrotor.reader.model.content;

import android.content.ContentValues;

public interface Container {

    String getTableName();
    ContentValues toContentValues();
}
