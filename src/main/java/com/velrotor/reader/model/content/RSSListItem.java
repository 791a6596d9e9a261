/*
 * Serializable read-only view of a feed entry's title, formatted date and description.
 */
package com.velrotor.reader.model.content;

import java.io.Serializable;

public interface RSSListItem extends Serializable {
    String getTitle();
    String getFormattedDate();
    String getDescription();
}
