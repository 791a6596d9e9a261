/*
 * Builds the tap action for catalog notifications: a PendingIntent that opens SpreadActivity or
 * DynamicArticleActivity for the catalog, above a back stack rooted at the home activity.
 */
@file:JvmName("DownloadNotifierKt")

package com.velrotor.reader.model.network

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.support.v4.app.TaskStackBuilder
import com.velrotor.reader.Application
import com.velrotor.reader.DynamicArticleActivity
import com.velrotor.reader.SpreadActivity
import com.velrotor.reader.activityhelper.Keys
import com.velrotor.reader.model.content.Catalog
import com.velrotor.reader.utilities.ActivityUtility
import java.io.Serializable

fun createPendingIntent(context: Context, catalog: Catalog, isDynamic: Boolean): PendingIntent {
    val intent: Intent
    // && binds tighter than ||, so SpreadActivity is chosen whenever isDynamic is false; an
    // article app with isDynamic true takes the else branch.
    if (!Application.hasDynamicArticles() && !Application.isArticleApp() || !isDynamic) {
        intent = Intent(context, SpreadActivity::class.java)
        intent.putExtra(Keys.CATALOG, catalog as Serializable)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // The per-catalog data URI keeps intents of different catalogs unequal for PendingIntent
        // matching, so with request code 0 and FLAG_UPDATE_CURRENT an intent replaces only the
        // extras of its own catalog's earlier one.
        intent.setData(Uri.parse("content:Catalog=" + catalog.customer + '/' + catalog.catalog))
    } else {
        intent = Intent(context, DynamicArticleActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.setData(Uri.parse("content:Catalog=" + catalog.customer + '/' + catalog.catalog))
        intent.putExtra("extra_customer", catalog.customer)
        intent.putExtra("extra_catalog_id", catalog.catalog)
        intent.putExtra("extra_type", 1)
        intent.putExtra("extra_from_teaser_or_library", true)
    }
    val stackBuilder = TaskStackBuilder.create(context)
    stackBuilder.addNextIntentWithParentStack(ActivityUtility.getHomeActivity(context))
    stackBuilder.addNextIntent(intent)
    return stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)!!
}
