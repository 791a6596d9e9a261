/*
 * Mutable pair of left and right page numbers, both defaulting to 0 and compared by value.
 */
package com.velrotor.reader.model.content

class Pages(@JvmField var leftPage: Int = 0, @JvmField var rightPage: Int = 0) {

    override fun equals(other: Any?): Boolean {

        if (this === other) return true

        return other is Pages
                && leftPage == other.leftPage
                && rightPage == other.rightPage

    }

    override fun hashCode(): Int {
        // Example: left 2 and right 3 hash to 31 * 2 + 3 = 65.
        var result = leftPage
        result = 31 * result + rightPage
        return result
    }

    override fun toString(): String {
        return "Pages(leftPage=$leftPage, rightPage=$rightPage)"
    }


}
