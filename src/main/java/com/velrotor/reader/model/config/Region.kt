/*
 * A region identified only by regionId, built either with a title and url and a zero timestamp, or
 * with a timestamp and an empty title and url.
 */
package com.velrotor.reader.model.config

class Region {
    val regionId: Int
    val timestamp: Long
    var title = ""
        private set
    var url = ""
        private set

    constructor(regionId: Int, title: String, url: String) {
        this.regionId = regionId
        timestamp = 0
        this.title = title
        this.url = url
    }

    constructor(regionId: Int, timestamp: Long) {
        this.regionId = regionId
        this.timestamp = timestamp
    }

    /**
     * A region from the timestamp constructor shows as an empty string.
     */
    override fun toString(): String {
        return title
    }

    /**
     * Equality and hashCode use only regionId.
     */
    override fun equals(other: Any?): Boolean {
        if (other is Region) {
            return regionId == other.regionId
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        return regionId
    }
}
