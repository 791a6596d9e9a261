/*
 * Reads debug and developer settings from the default SharedPreferences and also holds an
 * in-memory debug override flag. Most private key constants have a public getter that returns the
 * key, so other code can write or watch the same entries. The value readers fall back to DEFAULT,
 * an empty string or false when nothing is stored. isAdProviderAllowed and isAuthProviderAllowed
 * combine the stored choice with the build type. Callers can register listeners on the same
 * preferences to react when a value changes.
 */
@file:JvmName("DebugPrefsUtilKt")

package com.velrotor.reader.utilities

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import com.facebook.device.yearclass.YearClass
import com.velrotor.reader.Application
import com.velrotor.reader.R

/**
 * Kept only in memory and not persisted, so it is false again after each process start.
 */
private var debugOverride: Boolean = false

fun setDebugOverride(override: Boolean) {
    debugOverride = override
}

fun isDebugOverride(): Boolean = debugOverride

/**
 * A stored sentinel meaning no explicit choice was made; the string readers return it when a key
 * is absent.
 */
private val DEFAULT = "DEFAULT"
private val AD_PROVIDER = "ad_provider"
private val AUTH_PROVIDER = "authentication_provider"
private val DYNAMIC_STAGE_SERVER = "dynamic_stage_server"
private val ANALYTICS_KEY = "analytics_key"
private val USE_TEST_TAG_MANAGER = "use_test_tag_manager"
private val LANGUAGE = "language"
private val RATE_THIS_APP_LAUNCHES_UNTIL = "rate_this_app_launches_until"
private val RATE_THIS_APP_DAYS_UNTIL = "rate_this_app_days_until"
private val AUTO_DOWNLOAD_FRENZY = "auto_download_frenzy"
private val SPREAD_LANDSCAPE_SINGLE_PAGE_ZOOMED = "spread_landscape_single_page_zoomed"
private val SEND_PLAIN_TEXT_PUSH = "send_plain_text_push"
private val SEND_HTTP_LINK_PUSH = "send_http_link_push"
private val SEND_DEEP_LINK_PUSH = "send_deep_link_push"
private val PUSH_CATEGORY_DEBUG = "push_category_debug"
private val DELETE_PURCHASE = "delete_purchase"
private val DELETE_BOOKMARKS = "delete_bookmarks"
private val ADD_SETTING = "add_setting"
private val RELOAD_CONFIGURATION = "reload_configuration"
private val CUSTOM_REGION = "custom_region"
private val TEST_MODE = "test_mode"
private val BUILD_CONFIG_MODE = "build_config_mode"

fun getDefaultValue() = DEFAULT

fun getAdProviderKey() = AD_PROVIDER

fun getAuthProviderKey() = AUTH_PROVIDER

fun getDynamicStageServerKey() = DYNAMIC_STAGE_SERVER

fun getAnalyticsKeyKey() = ANALYTICS_KEY

fun getUseTestTagManagerKey() = USE_TEST_TAG_MANAGER

fun getLanguageKey() = LANGUAGE

fun getRateThisAppLaunchesUntilKey() = RATE_THIS_APP_LAUNCHES_UNTIL

fun getRateThisAppDaysUntilKey() = RATE_THIS_APP_DAYS_UNTIL

fun getAutoDownloadFrenzyKey() = AUTO_DOWNLOAD_FRENZY

fun getSendPlainTextPushKey() = SEND_PLAIN_TEXT_PUSH

fun getSendHttpLinkPushKey() = SEND_HTTP_LINK_PUSH

fun getSendDeepLinkPushKey() = SEND_DEEP_LINK_PUSH

fun getPushCategoryDebugKey() = PUSH_CATEGORY_DEBUG

fun getDeletePurchaseKey() = DELETE_PURCHASE

fun getDeleteBookmarksKey() = DELETE_BOOKMARKS

fun getAddSettingKey() = ADD_SETTING

fun getReloadConfigurationKey() = RELOAD_CONFIGURATION

fun getTestModeKey() = TEST_MODE

fun getBuildConfigModeKey() = BUILD_CONFIG_MODE

/**
 * Because && binds tighter than ||, this is true when nothing was chosen on a build that is
 * neither debug nor stage, or when the stored provider equals the argument. For example, on a
 * debug build with DEFAULT stored and the argument "x", both sides are false, so a provider must
 * be picked explicitly on that build.
 */
fun isAdProviderAllowed(adProvider: String): Boolean {
    val currentProvider = getAdProvider()
    return DEFAULT == currentProvider && !Application.isDebugBuild() && !Application.isStageBuild() || currentProvider == adProvider
}

/**
 * Applies the same rule as isAdProviderAllowed to the authentication provider preference.
 */
fun isAuthProviderAllowed(authProvider: String): Boolean {
    val currentProvider = getAuthProvider()
    return DEFAULT == currentProvider && !Application.isDebugBuild() && !Application.isStageBuild() || currentProvider == authProvider
}

/**
 * With DEFAULT as the fallback, a missing key yields DEFAULT rather than null, and the !! depends
 * on that.
 */
fun getAdProvider(): String = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext())
        .getString(AD_PROVIDER, DEFAULT)!!

fun getAuthProvider(): String = PreferenceManager.getDefaultSharedPreferences(Application.getAppContext())
        .getString(AUTH_PROVIDER, DEFAULT)!!

/**
 * Requires both the resource flag and a YearClass value of at least 2013 for the device.
 */
fun isWebpSupported(): Boolean = Application.getAppResources().getBoolean(R.bool.webp_support_enabled) && YearClass.get(Application.getAppContext()) >= 2013

fun getAnalyticsKey(): String {
    return PreferenceManager.getDefaultSharedPreferences(Application.getAppContext())
            .getString(ANALYTICS_KEY, DEFAULT)!!
}

fun getLanguage(): String {
    return PreferenceManager.getDefaultSharedPreferences(Application.getAppContext())
            .getString(LANGUAGE, DEFAULT)!!
}

/**
 * Registers on the given context's default preferences; to remove it, call
 * unregisterPreferenceListener with the same listener instance.
 */
fun registerPreferenceListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
    PreferenceManager
            .getDefaultSharedPreferences(context)
            .registerOnSharedPreferenceChangeListener(listener)
}

fun unregisterPreferenceListener(context: Context, listener: SharedPreferences.OnSharedPreferenceChangeListener) {
    PreferenceManager
            .getDefaultSharedPreferences(context)
            .unregisterOnSharedPreferenceChangeListener(listener)
}

/**
 * Returned as text, or DEFAULT when unset, so callers must parse any number and handle DEFAULT
 * themselves.
 */
fun getRateThisAppDaysUntil(): String {
    return PreferenceManager.getDefaultSharedPreferences(Application.getAppContext())
            .getString(RATE_THIS_APP_DAYS_UNTIL, DEFAULT)!!
}

fun getRateThisAppLaunchesUntil(): String {
    return PreferenceManager.getDefaultSharedPreferences(Application.getAppContext())
            .getString(RATE_THIS_APP_LAUNCHES_UNTIL, DEFAULT)!!
}

fun isSpreadLandscapeSinglePageZoomed(): Boolean {
    return PreferenceManager.getDefaultSharedPreferences(Application.getAppContext())
            .getBoolean(SPREAD_LANDSCAPE_SINGLE_PAGE_ZOOMED, false)
}

/**
 * Unlike the other string readers, this falls back to an empty string rather than DEFAULT.
 */
fun getCustomRegion(): String {
    return PreferenceManager.getDefaultSharedPreferences(Application.getAppContext())
            .getString(CUSTOM_REGION, "")!!
}

/**
 * Boolean flags read as false when they were never written.
 */
fun isTestMode(): Boolean {
    return PreferenceManager.getDefaultSharedPreferences(Application.getAppContext())
            .getBoolean(TEST_MODE, false)
}

fun isBuildConfigMode(): Boolean {
    return PreferenceManager.getDefaultSharedPreferences(Application.getAppContext())
            .getBoolean(BUILD_CONFIG_MODE, false)
}

fun isUseTestTagManager(): Boolean {
    return PreferenceManager.getDefaultSharedPreferences(Application.getAppContext())
            .getBoolean(USE_TEST_TAG_MANAGER, false)
}
