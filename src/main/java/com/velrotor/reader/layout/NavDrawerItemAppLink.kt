/*
 * A drawer item that opens or installs the app named by applicationId, then reports a tracking
 * query.
 */
package com.velrotor.reader.layout

import android.content.Context
import android.util.AttributeSet
import com.velrotor.reader.utilities.TrackingUtilities
import com.velrotor.reader.utilities.openOrInstallApp

class NavDrawerItemAppLink(context: Context, attrs: AttributeSet?) : NavDrawerItemLayout(context, attrs) {
    var applicationId: String? = null
    var tracking: String? = null

    fun trackOpen() {
        // The tracking text wins over the title; if both are null or empty, nothing is tracked.
        if (tracking.isNullOrEmpty().not()) {
            TrackingUtilities.getInstance().trackQuery(tracking)
        } else if (title.isNullOrEmpty().not()) {
            TrackingUtilities.getInstance().trackQuery(title)
        }
    }

    override fun launchItem() {
        applicationId?.run {
            openOrInstallApp(activity, this)
            trackOpen()
        }
    }
}
