/*
 * Sends an Intent through LocalBroadcastManager, so it reaches only receivers registered in this
 * app's process, and turns any Drawable into a Bitmap.
 */
@file:JvmName("ExtensionsKt")

package com.velrotor.reader.utilities.android

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.support.v4.content.LocalBroadcastManager

public fun Context.sendLocalBroadcast(intent: Intent) {
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
}

public fun Intent.sendLocalBroadcastWith(context: Context) = context.sendLocalBroadcast(this)

fun Drawable.toBitmap(): Bitmap =
        if (this is BitmapDrawable) {
            // A BitmapDrawable's own bitmap property is returned directly, with nothing drawn.
            bitmap
        } else {
            // Non-bitmap drawables are drawn onto a new ARGB_8888 bitmap at their intrinsic size, at least 1x1.
            val bitmap = Bitmap.createBitmap(intrinsicWidth.coerceAtLeast(1), intrinsicHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            // Bounds match the canvas so draw fills the whole bitmap; a drawable reporting
            // intrinsic size -1 is clamped to 1 and yields a 1x1 bitmap.
            setBounds(0, 0, canvas.width, canvas.height)
            draw(canvas)
            bitmap
        }
