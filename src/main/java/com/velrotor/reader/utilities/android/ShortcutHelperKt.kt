/*
 * Builds two launcher shortcuts, one for the latest publication and one for the library, and
 * registers them with ShortcutManager on API 25 and up. buildShortcuts both returns the list and
 * installs it as the dynamic set. updateShortcuts calls it only while no dynamic shortcuts exist,
 * then refreshes pinned ones from it. Both Intents are built once, when this file's top-level
 * values are first used.
 */
@file:JvmName("ShortcutHelperKt")

package com.velrotor.reader.utilities.android

import android.annotation.TargetApi
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.drawable.Icon
import android.net.Uri
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.ui.LibraryActivity

private val publicationIntent: Intent =
    Intent(Intent.ACTION_VIEW).apply {
        data = Uri.parse("${Application.getAppResources().getString(R.string.scheme)}://reader")
        setPackage(Application.getAppContext().packageName)
        putExtra("argument", "open")
    }

private val libraryIntent: Intent =
    Intent(Application.getAppContext(), LibraryActivity::class.java).apply {
        action = Intent.ACTION_VIEW
    }

@TargetApi(25)
public fun updateShortcuts() {
    val shortcutManager = Application.getAppContext().getSystemService(ShortcutManager::class.java)
    if (shortcutManager != null && shortcutManager.dynamicShortcuts.size == 0) {
        val dynamicShortCutList = buildShortcuts()
        if (shortcutManager.pinnedShortcuts.size > 0) {
            // ShortcutManager.updateShortcuts changes only existing shortcuts with matching IDs,
            // so pinned open_publication or open_library shortcuts take the new labels and
            // intents.
            shortcutManager.updateShortcuts(dynamicShortCutList)
        }
    }

}
@TargetApi(25)
fun buildShortcuts(): List<ShortcutInfo> {
    val shortcuts = ArrayList<ShortcutInfo>(2)


    //Create open latest shortcut
    val openPublication = ResourcesUtilities.getString(R.string.open_latest_publication)
    shortcuts += ShortcutInfo.Builder(Application.getAppContext(), "open_publication")
            .setShortLabel(openPublication)
            .setLongLabel(openPublication)
            .setIcon(Icon.createWithResource(Application.getAppContext(), R.drawable.icon))
            .setIntent(publicationIntent)
            .build()

    val openLibrary = ResourcesUtilities.getString(R.string.library)
    shortcuts += ShortcutInfo.Builder(Application.getAppContext(), "open_library")
            .setShortLabel(openLibrary)
            .setLongLabel(openLibrary)
            .setIcon(Icon.createWithResource(Application.getAppContext(), R.drawable.icon))
            .setIntent(libraryIntent)
            .build()

    val shortcutManager = Application.getAppContext().getSystemService(ShortcutManager::class.java)
    // Publishing happens here, so each call replaces the whole dynamic set; !! throws if the
    // service is unavailable.
    shortcutManager!!.dynamicShortcuts = shortcuts
    return shortcuts
}
