/*
 * Immutable holder for six optional download URLs and a reason string, with value-based equality,
 * hashing and a readable string form.
 */
package com.velrotor.reader.model.content

/**
 * The constructor is internal, so only code in the same module can create instances, and any field
 * may be null.
 */
class DownloadUrls internal constructor(
    val teaserUrl: String?,
    val vectorUrl: String?,
    val backdropUrl: String?,
    val backdropWebpUrl: String?,
    val archiveUrl: String?,
    val reason: String?
) {

    override fun equals(other: Any?): Boolean {

        if (this === other) return true

        // Two instances are equal only when all six fields match, with two nulls counting as
        // equal.
        return other is DownloadUrls
                && teaserUrl == other.teaserUrl
                && vectorUrl == other.vectorUrl
                && backdropUrl == other.backdropUrl
                && backdropWebpUrl == other.backdropWebpUrl
                && archiveUrl == other.archiveUrl
                && reason == other.reason

    }

    override fun hashCode(): Int {
        // Each null field contributes 0, and the running total is multiplied by 31 before the next
        // field is added, so field order matters and the same six fields as equals are covered.
        var result = teaserUrl?.hashCode() ?: 0
        result = 31 * result + (vectorUrl?.hashCode() ?: 0)
        result = 31 * result + (backdropUrl?.hashCode() ?: 0)
        result = 31 * result + (backdropWebpUrl?.hashCode() ?: 0)
        result = 31 * result + (archiveUrl?.hashCode() ?: 0)
        result = 31 * result + (reason?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "DownloadUrls(teaserUrl=$teaserUrl, vectorUrl=$vectorUrl, backdropUrl=$backdropUrl, backdropWebpUrl=$backdropWebpUrl, archiveUrl=$archiveUrl, reason=$reason)"
    }
}
