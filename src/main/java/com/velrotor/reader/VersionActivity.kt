/*
 * Shows the app's package, version and device id, and hides a diagnostics page and a log export
 * behind gestures on an overlay. Touches on the overlay go through a gesture detector: flings are
 * recorded as directions, and one fixed eight-fling sequence calls showDebugInfo. That builds an
 * HTML page into debugInfoHtml, the text the email button sends. Three confirmed single taps email
 * the log files instead. Whether the diagnostics page is showing is kept through saved state, so
 * it comes back when the activity is recreated.
 */
package com.velrotor.reader

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.text.Html
import android.text.SpannedString
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.velrotor.reader.activityhelper.ReaderPreferenceUtilities
import com.velrotor.reader.activityhelper.ReaderPreferences
import com.velrotor.reader.fragments.dialogs.EasterEggDialog
import com.velrotor.reader.model.database.DatabaseHelper
import com.velrotor.reader.model.network.URLHelper
import com.velrotor.reader.providers.AdProviderFactory
import com.velrotor.reader.receivers.CloudMessagingUtilities
import com.velrotor.reader.utilities.ActivityUtility
import com.velrotor.reader.utilities.AdUtility
import com.velrotor.reader.utilities.AppConfig
import com.velrotor.reader.utilities.StringHelper
import com.velrotor.reader.utilities.strings.Replace
import com.velrotor.reader.utilities.getAnalyticsKey
import com.velrotor.reader.utilities.getDefaultValue
import com.velrotor.reader.utilities.setDebugOverride
import com.velrotor.reader.utilities.logThrowable
import com.velrotor.reader.utilities.logVerbose

import org.norsarix.showToast

import java.io.File
import java.util.ArrayList
import java.util.Collections

/**
 * Activity that can show the app version.
 */
class VersionActivity : BaseActivity() {

    /**
     * Read once in onCreate; it falls back to the bundled string resource when no preference is
     * stored.
     */
    private var configuration: String? = null
    /**
     * Every recognised fling is appended here, and checkSecretSequence reads the newest eight
     * entries.
     */
    private var directions: MutableList<Direction> = ArrayList()
    private var features: MutableList<String> = ArrayList()
    /**
     * Counts confirmed single taps toward the log export and goes back to 0 after the third tap.
     */
    private var clickCount = 0
    /**
     * Stays null until showDebugInfo runs, so the email button sends a real page only after the
     * diagnostics are shown.
     */
    private var debugInfoHtml: String? = null
    /**
     * Saved in onSaveInstanceState so a recreated activity can show the diagnostics again without
     * the gesture.
     */
    private var debugShowInfo: Boolean = false
    private enum class Direction { Up, Down, Left, Right }
    /**
     * Created lazily on first touch with no locking, because it is only used from the UI thread.
     */
    private val gestureDetector: GestureDetector by lazy(LazyThreadSafetyMode.NONE) { GestureDetector(this, MyGestureDetector()) }
    /**
     * Passes each touch event to the detector and returns its result, which decides whether the
     * overlay keeps getting the gesture's events.
     */
    private val gestureListener: View.OnTouchListener by lazy(LazyThreadSafetyMode.NONE) { View.OnTouchListener { view, event -> gestureDetector.onTouchEvent(event) } }

    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        setContentView(R.layout.activity_version)

        // Emails whatever debugInfoHtml holds when the button is tapped.
        findViewById<Button>(R.id.button)!!.setOnClickListener(SecretEmailOnClickListener())
        findViewById<TextView>(R.id.app_id)!!.text = packageName
        // The format string takes three arguments: version name, version code and a fixed build
        // tag.
        findViewById<TextView>(R.id.version)!!.text = resources.getString(R.string.preference_app_version_summary, Application.getVersionName(), Application.getVersionCode(), "v2.17.06-1-gba3b6db")
        findViewById<TextView>(R.id.device_id)!!.text = ReaderPreferenceUtilities.getString(ReaderPreferences.PREFERENCE_UNIQUE_ID)
        (findViewById<ImageView>(R.id.velrotor_logo) as ImageView).setOnClickListener {
            // The legacy framework fragment manager is used here, not the support one.
            val fm = fragmentManager
            val ft = fm.beginTransaction()
            // Removing an earlier dialog with the same tag in the same transaction keeps only one
            // copy on screen.
            val prev = fm.findFragmentByTag("dialog_velrotor")
            if (prev != null) {
                ft.remove(prev)
            }
            // Putting the transaction on the back stack lets Back close the dialog.
            ft.addToBackStack(null)

            EasterEggDialog().show(ft, "dialog_velrotor")
        }
        (findViewById<LinearLayout>(R.id.internal_overlay) as LinearLayout).setOnTouchListener(gestureListener)

        // Read before showDebugInfo, which prints it in the page.
        configuration = ReaderPreferenceUtilities.getStringOrDefault(ReaderPreferences.CONFIGURATION, Application.getAppContext().getString(R.string.configuration))

        // This must run only once, because loadFeatures appends to the list and a second call
        // would add duplicates.
        loadFeatures()
        // Reads the flag from the saved bundle or the launching intent, so a restart after
        // rotation, or an explicit intent extra, opens the diagnostics directly.
        val showInfo = ActivityUtility.getBooleanExtra(intent, bundle, DEBUG_SHOW_INFO, false)
        if (showInfo) showDebugInfo()

        // Set after showDebugInfo, which already sets it to true; when showInfo is false this
        // keeps it false.
        debugShowInfo = showInfo
        clickCount = 0
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(DEBUG_SHOW_INFO, debugShowInfo)
    }

    private fun showDebugInfo() {
        // Sets the debug override to true before the page is built.
        setDebugOverride(true)
        debugShowInfo = true
        (findViewById<LinearLayout>(R.id.content) as LinearLayout).visibility = View.VISIBLE
        (findViewById<LinearLayout>(R.id.internal_app_info) as LinearLayout).visibility = View.GONE

        // By default this row shows the resource value; when getAnalyticsKey returns something
        // other than getDefaultValue, the row is replaced with that key under the same title.
        var analyticsInfo = describeResource(R.string.google_analytics_property_id)
        val googleAnalyticsKey = getAnalyticsKey()
        if (getDefaultValue() != googleAnalyticsKey) {
            logVerbose(javaClass, "Using GA id " + googleAnalyticsKey)
            val resourceName = resources.getResourceEntryName(R.string.google_analytics_property_id)
            // Uses the same title format as describeResource, but with the active key as the
            // value.
            analyticsInfo = "<br/><b>" + StringHelper.capitalize(resourceName.replace("_".toRegex(), " ")) + ":</b><br/>" + googleAnalyticsKey + "<br/>"
        }

        val scheme = Application.getAppResources().getString(R.string.scheme)
        // The link puts the app's scheme and package name into the query so the test page can
        // build deep links for this app.
        val deepLinkTestUrl = "http://test.deeplinks.example/clh/index.php?prefix=" + scheme + "&packageId=" + Application.getAppContext().packageName

        // Each section is a bold title followed by its value. The app config is indented by 2 and
        // passed through Html.toHtml, so its JSON shows as escaped text and not as markup.
        debugInfoHtml = "<!DOCTYPE HTML><html><body>" +
                describeResource(R.string.app_name) +
                "<br/><b>Generic version tag:</b>" + "<br/>" + "v2.17.06-1-gba3b6db" + "<br/>" +
                "<br/><b>Configuration:</b><br/>" + configuration +
                "<br/>" + analyticsInfo +
                "<br/><b>Template packages:</b><br/>" + describeTemplatePackages() +
                "<br/><b>Ads URL:</b><br/>" + AdUtility.getAdsUrl() +
                "<br/><br/><b>Available URL:</b><br/>" + getString(R.string.url_kiosk) +
                "<br/><br/><b>Authenticate URL:</b><br/>" + URLHelper.stripPassword(authenticateUrl()) +
                "<br/><br/><b>Features:</b><br/>" + featureSummary() +
                "<br/><br/><b>Push notification registration id:</b><br/>" + CloudMessagingUtilities.getRegistrationId() +
                "<br/><br/><b>Deep link examples:</b><br/><a href=\"" + deepLinkTestUrl + "\">Open deep-linking test page</a>" +
                "<br/><br/><b>App config JSON:</b><br/>" + Html.toHtml(SpannedString(AppConfig.getConfig().toIndentedString(2))) +
                "</body></html>"
        // setWebContentsDebuggingEnabled exists only from API 19, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true)
        }
        (findViewById<WebView>(R.id.webview) as WebView).setBackgroundColor(0)
        (findViewById<WebView>(R.id.webview) as WebView).loadData(debugInfoHtml!!, resources.getString(R.string.text_html), "UTF-8")
    }

    /**
     * Builds a bold title from the resource's entry name and puts its value below it; for example,
     * the entry name app_name becomes "app name" before it is passed to StringHelper.capitalize.
     */
    private fun describeResource(resourceId: Int): String {
        val resourceName = resources.getResourceEntryName(resourceId)
        return "<br/><b>" + StringHelper.capitalize(resourceName.replace("_".toRegex(), " ")) + ":</b><br/>" + resources.getString(resourceId) + "<br/>"
    }

    /**
     * Sorts the shared list in place, then puts one feature on each line; an empty list gives an
     * empty string.
     */
    private fun featureSummary(): String {
        Collections.sort(features)
        val builder = StringBuilder()
        for (feature in features) {
            builder.append(feature).append("<br/>")
        }
        return builder.toString()
    }

    /**
     * Each optional feature depends on a boolean resource; two features are always added. When the
     * RSS flag is on, a second flag picks one of two labels.
     */
    private fun loadFeatures() {
        if (resources.getBoolean(R.bool.archive)) {
            features.add("Archive")
        }
        if (resources.getBoolean(R.bool.archive_search)) {
            features.add("Archive search")
        }
        features.add("Pictures in article view")
        if (resources.getBoolean(R.bool.enable_article_sharing)) {
            features.add("Email and Social Sharing")
        }
        features.add("Picture galleries in the article view")
        if (resources.getBoolean(R.bool.use_page_bar)) {
            features.add("Horizontal Page Overview")
        }
        if (resources.getBoolean(R.bool.use_bookmarks)) {
            features.add("Bookmarks")
        }
        if (resources.getBoolean(R.bool.show_enrichment_blinks)) {
            features.add("Clickable Ads")
        }
        if (resources.getBoolean(R.bool.auto_delete_enable)) {
            features.add("Auto delete")
        }
        if (resources.getBoolean(R.bool.auto_download_enable)) {
            features.add("Automatic download")
        }
        if (resources.getBoolean(R.bool.rss_enabled)) {
            if (resources.getBoolean(R.bool.rss_cards_in_kiosk_opens_link)) {
                features.add("Newsticker")
            } else {
                features.add("Live feed")
            }
        }
        if (resources.getBoolean(R.bool.use_cloud_messaging)) {
            features.add("Push Notifications")
        }
        if (resources.getBoolean(R.bool.rate_this_app_enabled)) {
            features.add("Rate this app")
        }
        // Whether a provider class can be loaded decides if the integration is listed;
        // ClassNotFoundException just means it is left out.
        try {
            AdProviderFactory.loadCxenseProviderClass()
            features.add("Cxense SDK integration")
        } catch (ignored: ClassNotFoundException) {
        }

        try {
            AdProviderFactory.loadAdtechProviderClass()
            features.add("Adtech SDK integration")
        } catch (ignored: ClassNotFoundException) {
        }
    }

    /**
     * Fills the customer, catalog and extras placeholders with empty strings, so the page shows
     * the template URL without account data; the caller also strips any password from it.
     */
    private fun authenticateUrl(): String {
        val replaceStringTemplate = Replace.from(resources.getString(R.string.url_authenticate))
        return URLHelper.applyReplacements(replaceStringTemplate)
                .put(URLHelper.CUSTOMER, "")
                .put(URLHelper.CATALOG, "")
                .put(URLHelper.EXTRAS, "")
                .format()
                .toString()
    }

    /**
     * getExternalFilesDir returns null when external storage is unavailable, and then nothing is
     * sent.
     */
    private fun sendLogs() {
        val logDir = Application.getAppContext().getExternalFilesDir(null)
        if (logDir != null) {
            // Only current.log and previous.log are attached, and only if they exist and can be
            // read; if neither qualifies, the chooser still opens with no attachments.
            val currentLog = File(logDir.absolutePath + "/current.log")
            val previousLog = File(logDir.absolutePath + "/previous.log")
            val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)
            emailIntent.type = "text/plain"
            emailIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(resources.getString(R.string.supportEmail)))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name) + " logs")
            val files = ArrayList<Uri>()
            if (currentLog.exists() && currentLog.canRead()) {
                // The authority is the package name plus ".fileprovider", and it has to match the
                // provider declared for this app or getUriForFile throws.
                files.add(FileProvider.getUriForFile(applicationContext, applicationContext.packageName + ".fileprovider", currentLog))
            }
            if (previousLog.exists() && previousLog.canRead()) {
                files.add(FileProvider.getUriForFile(applicationContext, applicationContext.packageName + ".fileprovider", previousLog))
            }
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)
            startActivity(Intent.createChooser(emailIntent, "Send log files..."))
        }
    }

    /**
     * Writes four lines for each template package: customer/folderId, hash, path and a blank
     * separator.
     */
    private fun describeTemplatePackages(): String {
        val helper = DatabaseHelper.getInstance()
        val templatePackages = helper.getTemplatePackages()
        val builder = StringBuilder()
        for (templatePackage in templatePackages) {
            builder.append(templatePackage.customer).append("/").append(templatePackage.folderId).append("<br/>")
            builder.append(templatePackage.hash).append("<br/>")
            builder.append(templatePackage.path).append("<br/>")
            builder.append("<br/>")
        }
        return builder.toString()
    }

    /**
     * Sends the diagnostics page as rich text through a chooser; if no app can handle it, a toast
     * is shown instead.
     */
    private inner class SecretEmailOnClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = getString(R.string.text_html)
            intent.putExtra(Intent.EXTRA_SUBJECT, "Debug data from " + resources.getString(R.string.app_name))
            intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(debugInfoHtml))
            try {
                startActivity(Intent.createChooser(intent, "Send mail..."))
            } catch (e: android.content.ActivityNotFoundException) {
                this@VersionActivity.showToast("There are no email clients installed.")
            }

        }
    }

    private inner class MyGestureDetector : GestureDetector.SimpleOnGestureListener() {

        /**
         * The larger velocity picks a horizontal or vertical fling, and it must pass 150 to count.
         * Only a rightward fling runs the sequence check, because the sequence ends with Right.
         * Any exception is logged. Returning true consumes the fling.
         */
        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            try {
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (e1!!.x - e2.x > 0 // Right to left swipe
                            && Math.abs(velocityX) > 150) {
                        directions.add(Direction.Left)
                    } else if (e2.x - e1.x > 0 // Left to right swipe
                            && Math.abs(velocityX) > 150) {
                        directions.add(Direction.Right)
                        checkSecretSequence()
                    }
                } else {
                    if (e1!!.y - e2.y > 0
                            && Math.abs(velocityY) > 150) {
                        directions.add(Direction.Up)
                    } else if (e2.y - e1.y > 0
                            && Math.abs(velocityY) > 150) {
                        directions.add(Direction.Down)
                    }
                }
            } catch (e: Exception) {
                e.logThrowable(javaClass)
            }

            return true
        }

        // Up, up, down, down, left, right, left, right shows the debug info
        private fun checkSecretSequence() {
            // Needs at least eight entries and compares the newest eight. For example, [Left, Up,
            // Up, Down, Down, Left, Right, Left, Right] has size 9, so indices 1 to 8 are checked
            // and they match.
            if (directions.size > 7
                    && directions[directions.size - 8] == Direction.Up
                    && directions[directions.size - 7] == Direction.Up
                    && directions[directions.size - 6] == Direction.Down
                    && directions[directions.size - 5] == Direction.Down
                    && directions[directions.size - 4] == Direction.Left
                    && directions[directions.size - 3] == Direction.Right
                    && directions[directions.size - 2] == Direction.Left
                    && directions[directions.size - 1] == Direction.Right) {
                // Clearing the list means the next Right cannot match again on the same old
                // entries.
                directions.clear()
                showDebugInfo()
            }
        }

        /**
         * Returning true on the down event keeps the rest of the gesture coming, so flings and
         * taps can be detected.
         */
        override fun onDown(e: MotionEvent): Boolean {
            return true
        }

        /**
         * Shows a toast with each running count; the third tap resets the count and starts the log
         * export.
         */
        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
            this@VersionActivity.showToast((++clickCount).toString() + " click(s)")
            if (clickCount >= 3) {
                clickCount = 0
                sendLogs()
            }
            return true
        }
    }

    companion object {
        /**
         * The same key is used for the intent extra and the saved-state entry, which is how both
         * paths reach getBooleanExtra.
         */
        private const val DEBUG_SHOW_INFO = "com.velrotor.reader.debug_show_info"
    }
}
