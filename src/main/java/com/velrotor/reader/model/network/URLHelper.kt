/*
 * Expands placeholder markers in URL templates with app, user, device and kiosk data, and runs
 * HTTP requests through a shared OkHttp client. expandUrl wraps a template in Replace and passes
 * it through applyReplacements, which fills only the markers the template contains, then formats
 * the result. fetch builds a GET request and hands it to execute, which turns unsuccessful
 * responses into HttpException after closing their body. The @JvmField vars are mutable, so
 * reassigning one changes which marker applyReplacements looks for.
 */
package com.velrotor.reader.model.network

import android.net.Uri
import android.os.Build
import okhttp3.CacheControl
import okhttp3.Request
import okhttp3.Response
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities
import com.velrotor.reader.activityhelper.ReaderPreferences
import com.velrotor.reader.exception.HttpException
import com.velrotor.reader.utilities.AppConfig
import com.velrotor.reader.utilities.L
import com.velrotor.reader.utilities.Screen
import com.velrotor.reader.utilities.StringHelper
import com.velrotor.reader.utilities.User
import com.velrotor.reader.utilities.UserConfig
import com.velrotor.reader.utilities.logThrowable
import com.velrotor.reader.utilities.network.OkHttpFactory
import com.velrotor.reader.utilities.strings.Replace
import java.io.IOException
import java.util.Locale

/**
 * The `URLHelper` contains helper methods for creating an URL connection
 * and replacing markers in the provided URL with relevant and configured data.
 */
object URLHelper {
    const val USER_ID_KEY = "USER_ID"
    const val LAST_SYNC_KEY = "LAST_SYNC"
    const val BLURB_MODE_KEY = "BLURB_MODE"
    const val ACCESS_TOKEN_KEY = "ACCESS_TOKEN"
    const val REFRESH_TOKEN_KEY = "REFRESH_TOKEN"

    const val ID_KEY = "ID"
    const val DATE_KEY = "DATE"
    const val LIMIT_KEY = "LIMIT"
    const val DATE_DIRECTION_KEY = "DATE_DIRECTION"
    const val DATE_OFFSET_KEY = "DATE_OFFSET"

    const val CONFIGURATION_KEY = "CONFIGURATION"
    @JvmField
    var PLATFORM = "PLATFORM"
    const val QUERY_KEY = "QUERY"
    const val DATE_FROM_KEY = "DATE_FROM"
    const val DATE_TO_KEY = "DATE_TO"
    const val OFFSET_KEY = "OFFSET"
    const val LANGUAGE_KEY = "LANGUAGE"
    const val PAGE_KEY = "PAGE"
    const val WORDS_KEY = "WORDS"

    const val API_KEY_NAME = "API_KEY"

    @JvmField
    var EXTRAS = "EXTRAS"
    @JvmField
    var VOUCHER = "VOUCHER"
    @JvmField
    var ANDROID_VERSION = "ANDROID_VERSION"

    const val ORDER_ID_KEY = "ORDER_ID"
    const val PRODUCT_ID_KEY = "PRODUCT_ID"
    const val STATE_KEY = "STATE"
    const val PURCHASE_TIME_KEY = "PURCHASE_TIME"
    const val PAYLOAD_KEY = "PAYLOAD"
    const val STATES_KEY = "STATES"

    const val CATEGORIES_KEY = "CATEGORIES"
    const val TOKEN_KEY = "TOKEN"
    const val ARTICLE_REF_KEY = "ARTICLE_REF"
    const val EXTERNAL_ID_KEY = "EXTERNAL_ID"

    const val HOSTNAME_KEY = "HOSTNAME"


    private var TAG = "URLHelper"

    /**
     * Each marker is resolved only when replace.contains reports it, so values such as the
     * password or the user data are read only for templates that ask for them. PLATFORM is the
     * exception and is always put as "android". The same Replace instance is changed in place and
     * returned.
     */
    @JvmStatic
    fun applyReplacements(replace: Replace): Replace {
        if (replace.contains(APP_ID)) {
            replace.put(APP_ID, Application.getAppContext().packageName)
        }
        if (replace.contains(PRIMARY_CUSTOMER)) {
            replace.put(PRIMARY_CUSTOMER, Application.getAppResources().getString(R.string.customer_prefix))
        }
        if (replace.contains(TITLES)) {
            val titles = StringHelper.joinArray(
                UserConfig.getAllTitles(),
                ","
            )
            // Titles are joined with commas before encoding, so the commas are encoded too: titles
            // A and B become "A%2CB".
            replace.put(TITLES, Uri.encode(titles))
        }
        if (replace.contains(EMAIL)) {
            replace.put(EMAIL, Uri.encode(User.getEmail()))
        }
        if (replace.contains(PASSWORD)) {
            replace.put(PASSWORD, Uri.encode(User.getPassword()))
        }
        if (replace.contains(SUBSCRIPTION)) {
            replace.put(
                SUBSCRIPTION,
                Uri.encode(User.getSubscription())
            )
        }
        if (replace.contains(VOUCHER)) {
            replace.put(VOUCHER, Uri.encode(User.getVoucher()))
        }
        if (replace.contains(USER_DATA)) {
            // The USER_DATA value is put without further encoding because buildUserDataParams
            // already encodes each value, and its '&' and '=' separators must stay literal.
            val userData = buildUserDataParams()
            replace.put(USER_DATA, userData)
        }
        if (replace.contains(VERSION)) {
            // Remove "-debug" from version name string, when debugging
            replace.put(VERSION, Application.getVersionName().replace("-debug".toRegex(), ""))
        }
        if (replace.contains(DEVICE_TYPE)) {
            replace.put(DEVICE_TYPE, Screen.getDeviceType().label)
        }
        if (replace.contains(UDID)) {
            // Generate and store a unique id only when none has been stored yet
            val id = ReaderPreferenceUtilities.getString(ReaderPreferences.PREFERENCE_UNIQUE_ID)
                ?: com.velrotor.reader.utilities.UDID.generate(Application.getAppContext()).also {
                    ReaderPreferenceUtilities.putString(ReaderPreferences.PREFERENCE_UNIQUE_ID, it)
                }
            replace.put(UDID, id)
        }

        if (replace.contains(ANDROID_VERSION)) {
            replace.put(ANDROID_VERSION, Build.VERSION.RELEASE)
        }
        // Replace kiosk items
        val kiosks = AppConfig.getConfig().getNavigation().getItems()
        for (i in 0 until kiosks.length()) {
            val kiosk = kiosks.optJSONObject(i)
            if (kiosk != null) {
                // Only navigation items of type "kiosk" count. The marker is the item's id
                // uppercased with the default locale, so an id "news" fills the marker NEWS. The
                // value is that kiosk's subscribed titles joined by commas, which, unlike TITLES,
                // are not URL-encoded.
                val type = kiosk.optString("type")
                if (type.isNotEmpty() && type == "kiosk") {
                    val kiosksName = kiosk.optString("id").uppercase(Locale.getDefault())
                    if (replace.contains(kiosksName)) {
                        val subscribedKiosks = UserConfig.getTitles(kiosk.optString("id"))
                        replace.put(kiosksName, subscribedKiosks.joinToString(","))
                    }
                }
            }
        }
        replace.put(PLATFORM, "android")

        return replace
    }

    @JvmField
    var CUSTOMER = "CUSTOMER"

    @JvmField
    var CATALOG = "CATALOG"

    @JvmField
    var UDID = "UDID"

    @JvmField
    var PRIMARY_CUSTOMER = "PRIMARY_CUSTOMER"

    @JvmField
    var EMAIL = "EMAIL"

    @JvmField
    var PASSWORD = "PASSWORD"

    @JvmField
    var SUBSCRIPTION = "SUBSCRIPTION"

    @JvmField
    var APP_ID = "APP_ID"

    @JvmField
    var TITLES = "TITLES"

    @JvmField
    var PUBLICATIONS = "PUBLICATIONS"

    @JvmField
    var USER_DATA = "USER_DATA"

    @JvmField
    var VERSION = "VERSION"

    @JvmField
    var DEVICE_TYPE = "DEVICE_TYPE"

    /**
     * Removes the first "password=" parameter together with its value and the following '&', so
     * "a?password=x&b=1" becomes "a?b=1". When "password=" is absent, or no '&' follows it, the
     * URL is returned unchanged.
     */
    @JvmStatic
    fun stripPassword(url: String): String {
        val paramValueSeparator = "password="
        val start = url.indexOf(paramValueSeparator)
        var end = url.indexOf("&", start)
        if (start < 0 || end < start) return url
        end++ // Include the trailing '&' separator in the removed range
        return url.removeRange(start, end)
    }



    /**
     * For each key in the authenticate_user_data_custom resource array, appends
     * user_data_<key>=<encoded value>, joined with '&' and with no trailing separator. Keys a and
     * b give "user_data_a=1&user_data_b=2". An empty array yields an empty string.
     */
    @JvmStatic
    fun buildUserDataParams(): String {
        val builder = StringBuilder()

        val customData = Application.getAppResources().getStringArray(R.array.authenticate_user_data_custom)
        for (i in customData.indices) {
            val key = customData[i]
            val value = User.getUserData(key)
            builder.append("user_data_").append(key).append("=").append(Uri.encode(value))
            if (i < customData.size - 1) {
                builder.append("&")
            }
        }
        return builder.toString()
    }

    /**
     * A null template gives "". An IllegalArgumentException thrown while building or formatting is
     * logged and also yields "", so the return value alone does not separate a failure from a null
     * input.
     */
    @JvmStatic
    fun expandUrl(url: String?): String {
        return try {
            url?.let {
                Replace.from(it)
                    .let { replace -> applyReplacements(replace) }
                    .format()
                    .toString()
            } ?: ""
        } catch (error: IllegalArgumentException) {
            error.logThrowable(TAG)
            ""
        }
    }


    /**
     * Only the body is closed. A null response or a missing body does nothing, and any exception
     * raised while closing is swallowed.
     */
    @JvmStatic
    fun closeQuietly(response: Response?) {
        try {
            if (response != null) {
                response.body()?.close()
            }
        } catch (ignored: Exception) {
        }

    }

    @JvmStatic
    @JvmOverloads
    @Throws(IOException::class)
    fun fetch(
        urlAddress: String,
        cache: Boolean = true
    ): Response {
        val client = Request.Builder()
            .url(urlAddress)
        if (!cache) {
            client.cacheControl(CacheControl.Builder().noCache().build())
        }
        return execute(client.build())
    }

    @JvmStatic
    @Throws(IOException::class)
    fun execute(request: Request): Response {
        // Declared outside the try so the catch block can close the body of a failed response.
        var response: Response? = null
        return try {
            response = OkHttpFactory.client.newCall(request).execute()
            // Any status outside 200–299 becomes an HttpException carrying the code. A successful
            // response is returned with its body open, and the caller must close it.
            if (!response.isSuccessful()) {
                throw HttpException(
                    response.code(),
                    "Unexpected code $response"
                )
            }
            response
        } catch (e: HttpException) {
            // A 404 is logged as a warning and other statuses as errors. In both cases the body is
            // closed before the exception is rethrown. Only HttpException is caught here, so an
            // IOException from execute() passes straight to the caller.
            if (e.statusCode != 404) {
                L.error(TAG, e.message, e)
            } else {
                L.warn(TAG, e.message)
            }
            closeQuietly(response)
            throw e
        }
    }


    @JvmStatic
    fun isHttpUrl(string: String?): Boolean {
        if (string == null)
            return false
        when (string) {
            "http://" -> return false
            "https://" -> return false
        }
        return string.startsWith("http://") || string.startsWith("https://")
    }
}
