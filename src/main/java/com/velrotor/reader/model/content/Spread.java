/*
 * Parcelable pair of left and right page numbers tagged with a type string that defaults to
 * "page"; equality and hashing use the type and both pages.
 */
package com.velrotor.reader.model.content;

import android.os.Parcel;
import android.os.Parcelable;

public class Spread implements Parcelable {

    public String type = "page";
    public Pages pages = new Pages();

    public Spread() {
    }

    public Spread(Parcel in) {
        type = in.readString();
        pages.leftPage = in.readInt(); pages.rightPage = in.readInt();
    }

    public Spread(String type, int leftPage, int rightPage) {
        this.type = type;
        pages.leftPage = leftPage;
        pages.rightPage = rightPage;
    }

    /**
     * For type "page", counts the sides with a positive page number, so left 0 and right 3 give 1;
     * any other type counts as one page.
     */
    public int getPageCount() {
        int pageCount = 0;
        if ("page".equals(type)) {
            int left = pages.leftPage  > 0 ? 1 : 0;
            int right = pages.rightPage > 0 ? 1 : 0;
            pageCount = left + right;
        } else {
            pageCount = 1;
        }
        return pageCount;
    }

    /**
     * The key is the hash code, so equal spreads share a key, but distinct spreads can collide.
     */
    public int getKey() {
        return this.hashCode();
    }

    @Override
    public String toString() {
        return type + ": " + pages.leftPage + ", " + pages.rightPage;
    }

    @Override
    public int hashCode() {
        // Requires a non-null type; combines the type with both page numbers.
        int result = 0;
        result = type.hashCode();
        result = 31 * result + pages.leftPage;
        result = 31 * result + pages.rightPage;
        return result;
    }

    @Override
    public boolean equals(Object otherObject) {
        if (this == otherObject)
            return true;
        if (otherObject == null || getClass() != otherObject.getClass())
            return false;
        Spread other = (Spread) otherObject;
        if (!this.pages.equals(other.pages))
            return false;
        else if (!this.type.equals(other.type))
            return false;

        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order of type, left, right must match the order in which the Parcel
        // constructor reads them.
        dest.writeString(type);
        dest.writeInt(pages.leftPage); dest.writeInt(pages.rightPage);
    }

    public static final Parcelable.Creator<Spread> CREATOR = new Parcelable.Creator<Spread>()
    {
        @Override
        public Spread createFromParcel(Parcel source)
        {
            return new Spread(source);
        }

        @Override
        public Spread[] newArray(int size)
        {
            return new Spread[size];
        }
    };

}
