/*
 * Holds the string names of Intent extras passed between screens, together with one activity
 * request code. Each value carries a package-style prefix so it cannot clash with extras from
 * other sources. Entries declared as const val are compile-time constants inlined at every use.
 * The @JvmField var entries are mutable static fields seen directly from Java and can be
 * reassigned at runtime.
 */
package com.velrotor.reader.activityhelper

object Keys {

    const val TITLE = "com.velrotor.reader.title"
    /**
     * Flag for whether or not the catalog is provisional.
     */
    @JvmField var PROVISIONAL = "com.velrotor.reader.provisional"
    const val PASSWORD = "com.velrotor.reader.password"

    // Spread Viewer extras
    @JvmField var CATALOG = "com.velrotor.reader.catalog"
    /**
     * Unlike CATALOG above, this and the keys below are constants, so changing a value means
     * recompiling every caller.
     */
    const val PAGE = "com.velrotor.reader.page"

    // Url Activity extras
    const val LINK = "com.velrotor.reader.link"
    /**
     * Paired with LINK, sent alongside it in the same Intent.
     */
    const val LINK_FALLBACK = "com.velrotor.reader.link_fallback"
    const val URL = "com.velrotor.reader.url"
    const val CUSTOMER_PREFIX = "com.velrotor.reader.customer_prefix"

    // Home Tabs extras
    const val IS_STARTED_FROM_NOTIFICATION = "com.velrotor.reader.is_started_from_notification"
    const val PUSH_NOTIFICATION_TITLE = "com.velrotor.reader.push_notification_title"
    const val PUSH_NOTIFICATION_MESSAGE = "com.velrotor.reader.push_notification_message"

    // Animation View extras
    const val WIDTH = "com.velrotor.reader.width"
    const val HEIGHT = "com.velrotor.reader.height"

    /**
     * Set of search results extras
     */
    @JvmField var SEARCH_RESULT_SET = "com.velrotor.reader.search_result_set"

    /**
     * Activity intent request code.
     */
    const val REQUEST_CODE = 1337

    /**
     * These keys follow no section heading in the code, so their users are found only by searching
     * for the constant.
     */
    const val QUERY = "com.velrotor.reader.query"
    const val BOOKMARKS_SYNC_TIME = "com.velrotor.reader.bookmarks_sync_time"
    const val SOFTWARE_LAYER = "com.velrotor.reader.software_layer"
    const val WEB_VIEW_HANDLES_LINKS = "com.velrotor.reader.web_view_handles_links"

    /**
     * Holds a class name as a plain string, so renaming that class does not update stored or
     * passed values.
     */
    const val CLASS_NAME = "com.velrotor.reader.class_name"
}
