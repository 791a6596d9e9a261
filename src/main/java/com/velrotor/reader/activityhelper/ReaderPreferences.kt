/*
 * Collects the string names under which reader settings are stored and looked up. Some names carry
 * a package prefix and others are bare, so each stored entry is found only under its exact string.
 * Entries declared as @JvmField var can be reassigned at runtime, while const val entries are
 * inlined into callers at compile time. Changing any value points reads at a different stored
 * entry, and values saved under the old name are no longer found.
 */
package com.velrotor.reader.activityhelper

object ReaderPreferences {

    const val READER_PREFERENCES = "reader_preferences"
    const val SEE_MOBILE_NETWORK_DIALOG = "see_mobile_network_dialog"
    @JvmField var DOWNLOAD_ON_MOBILE_NETWORK = "download_on_mobile_network"
    const val STORAGE_LOCATION = "storage_location"
    const val DONE_MOVING_FILES = "done_moving_files"
    @JvmField var USE_AUTO_DOWNLOAD = "com.velrotor.reader.use_auto_download"
    const val GOOGLE_ANALYTICS_ENABLED = "com.velrotor.reader.google_analytics_enabled"
    @JvmField var GOOGLE_CLOUD_MESSAGING_ENABLED = "com.velrotor.reader.google_cloud_messaging_enabled"
    /**
     * These three hold uppercase values rather than key names, unlike the lowercase or prefixed
     * keys around them.
     */
    const val SD_CARD = "SD_CARD"
    const val EXTERNAL = "EXTERNAL"
    const val INTERNAL = "INTERNAL"
    @JvmField var PREFERENCE_UNIQUE_ID = "preference_unique_id"
    @JvmField var FULL_RSS_XML_LAST_DOWNLOADED_KEY = "com.velrotor.reader.full_rss_xml_last_downloaded_key"
    const val DEFAULT_FOLDER_ID = "com.velrotor.reader.default_folder_id"
    const val CATALOG_READ_KEY = "catalog_read_key"
    const val DEFAULT_CUSTOMER_PREFIX = "com.velrotor.reader.default_customer_prefix"
    const val SELECTED_KIOSK_ID = "com.velrotor.reader.selected_kiosk_id"
    const val SELECTED_REGION_ID = "com.velrotor.reader.selected_region_id"
    const val SELECTED_TAB_INDEX = "com.velrotor.reader.selected_tab_index"
    /**
     * AutoDelete reads this as a day count string, with "0" meaning disabled and any other value
     * spliced into its SQL date filter.
     */
    @JvmField var AUTO_DELETE = "auto_delete"
    /**
     * AutoDelete only reads this flag and skips its catalog count once it is true.
     */
    @JvmField var AUTO_DELETE_SUGGESTION_MESSAGE_SHOWN = "auto_delete_suggestion_message_shown"
    /**
     * AutoDelete writes true here when auto delete is off and too many full, non-starred catalogs
     * are kept.
     */
    @JvmField var AUTO_DELETE_SUGGESTION_DISPLAY_MESSAGE = "auto_delete_suggestion_display_message"
    const val LATEST_TRACKED_VERSION_CODE = "latest_tracked_version_code"
    const val LATEST_LAUNCHED_VERSION_CODE = "latest_launched_version_code"
    const val PREFERENCE_SCREEN = "preference_screen"
    const val OPEN_SOURCE_LICENSES = "open_source_licenses"
    const val PRIVACY_POLICY = "privacy_policy"
    const val GOOGLE_PUSH_MESSAGING = "com.velrotor.reader.google_push_messaging"
    const val APP_SUMMARY = "app_summary"
    const val SIGN_OUT = "sign_out"
    const val APP = "com.velrotor.reader.app"
    const val TRACKING_CATEGORY = "tracking_category"
    const val USE_AUTO_DOWNLOAD_CATEGORY = "use_auto_download_category"
    const val HAS_DEMO_CATALOG_BEEN_DOWNLOADED = "has_demo_catalog_been_downloaded"
    const val PUSH_TITLES = "push_titles"
    const val PUSH_CATEGORIES = "push_categories"
    const val SPEAK_BUTTON_SHOWN_LAST_TIME = "speak_button_shown_last_time"
    @JvmField var CONFIGURATION = "configuration"

}
