/*
 * Mutable set of super title, title and subtitle strings, all defaulting to empty and compared by
 * value.
 */
package com.velrotor.reader.model.content

/**
 * The fields are non-null, so a missing part is an empty string. Two Titles with the same three
 * strings are equal and hash alike, but changing a field after the object is used as a hash key
 * changes its hash.
 */
class Titles(superTitle: String = "", title: String = "", subTitle: String = "") {
    var superTitle: String = superTitle //Not Nullable
    var title: String = title //Not Nullable
    var subTitle: String = subTitle //Not Nullable

    override fun equals(other: Any?): Boolean {

        if (this === other) return true

        return other is Titles
                && superTitle == other.superTitle
                && title == other.title
                && subTitle == other.subTitle

    }

    override fun hashCode(): Int {
        var result = superTitle.hashCode()
        result = 31 * result + title.hashCode()
        result = 31 * result + subTitle.hashCode()
        return result
    }

    override fun toString(): String {
        return "Titles(superTitle=$superTitle, title=$title, subTitle=$subTitle)"
    }


}
