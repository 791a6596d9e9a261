/*
 * Immutable feed entry holding a title, description and raw publication date. It exposes the date
 * reformatted and split into day and time, and bases equality on that formatted date.
 */
package com.velrotor.reader.model.content;

import com.velrotor.reader.utilities.DateHelper;

public class RSSItem implements RSSListItem {

    private static final String TAG = RSSItem.class.getSimpleName();

    protected final String title;
    protected final String description;
    protected final String pubDate;

    public RSSItem(String title, String description, String pubDate) {
        this.title = title;
        this.description = description;
        this.pubDate = pubDate;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getFormattedDate() {
        // Reformats the raw pubDate through DateHelper into yyyy-MM-dd HH:mm; getDay, getTime,
        // equals and hashCode all build on this value.
        return DateHelper.convertDate(pubDate, "yyyy-MM-dd HH:mm");
    }

    /**
     * Returns the part before the first space, or the whole formatted date when no space lies past
     * index 0.
     */
    public String getDay() {
        String date = getFormattedDate();
        int day = date.indexOf(' ');
        return (day > 0)
                ? getFormattedDate().substring(0, day)
                : date;
    }

    /**
     * Returns everything from the first space on, so the result keeps the leading space; it is
     * empty when no space lies past index 0.
     */
    public String getTime() {
        int day = getFormattedDate().indexOf(' ');
        return (day > 0) ? getFormattedDate().substring(day) : "";
    }

    public String getSummary() {
        return "";
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object otherObject) {

        if (this==otherObject)
            return true;

        // Any RSSListItem implementation can compare equal; the check uses formatted date, title
        // and description, each compared null-safely.
        if (!(otherObject instanceof RSSListItem)) {
            return false;
        }

        RSSListItem other = (RSSListItem) otherObject;

        // Compares the formatted dates of both items.
        String date = getFormattedDate();
        return (date!=null ? date.equals(other.getFormattedDate()) : other.getFormattedDate()==null) &&
                (title!=null ? title.equals(other.getTitle()) : other.getTitle()==null) &&
                (description!=null ? description.equals(other.getDescription()) : other.getDescription()==null);
    }

    @Override
    public int hashCode() {
        // Hashes the same three values equals compares, so equal RSSItems hash alike.
        int result = 0;
        result = (title!=null?title.hashCode():0);
        result = 31 * result + (description!=null?description.hashCode():0);
        String date = getFormattedDate();
        result = 31 * result + (date!=null?date.hashCode():0);
        return result;
    }

}
