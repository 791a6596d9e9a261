package com.velrotor.reader.view.images

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.velrotor.reader.Application
import com.velrotor.reader.R
import com.velrotor.reader.model.content.AdSource
import com.velrotor.reader.utilities.logError
import com.velrotor.reader.utilities.logInfo
import com.velrotor.reader.utilities.android.SystemUtil
import com.velrotor.reader.utilities.storage.Storage
import java.io.FileDescriptor
import java.io.IOException
import java.io.InputStream

private val TAG = "BitmapHelper"

/** Decodes image and scales it to reduce memory consumption */
fun decodeStream(stream: InputStream?, inTempStorage: ByteArray? = null, inSampleSize: Int = 1): Bitmap {
    val options = BitmapFactory.Options()
    inTempStorage?.let { options.inTempStorage = it }
    options.inSampleSize = inSampleSize
    // RGB_565 stores 2 bytes per pixel instead of 4 for ARGB_8888 and drops alpha, halving memory.
    options.inPreferredConfig = Bitmap.Config.RGB_565
    // Keeps the decoded pixel size free of density scaling, so only inSampleSize changes it.
    options.inScaled = false
    try {
        return BitmapFactory.decodeStream(stream, null, options)!!.apply {
            prepareToDraw()
        }
    } finally {
        // The stream is closed whether decoding returns or throws. A close failure is only logged,
        // so it never replaces the decode result or error.
        stream?.apply {
            try {
                close()
            } catch (e: IOException) {
                logError(TAG, "Exception caught while closing input stream")
            }
        }
    }
}

/** Decodes image and scales it to reduce memory consumption */
fun decodeFileScaled(fileDescriptor: FileDescriptor, options: BitmapFactory.Options = BitmapFactory.Options(), maxWidth: Int, maxHeight: Int): Bitmap {
    // This first pass only fills outWidth and outHeight, without allocating pixels.
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options)
    options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight)

    // Pre-scale taking pixel density into account as we can't rely on inSampleSize alone
    val scaleWidth = maxWidth / options.outWidth.toFloat()
    val scaleHeight = maxHeight / options.outHeight.toFloat()
    options.inScaled = true
    // The tighter of the two ratios is used, so both sides end up within the limits.
    if (scaleWidth < scaleHeight) {
        options.inDensity = options.outWidth
        // Sampling divides the width by inSampleSize, and density scaling then brings it to
        // maxWidth. For example, 4000 px wide with max 1000 gives sample 2, so 2000 px scaled by
        // 2000/4000 gives 1000.
        options.inTargetDensity = options.inSampleSize * maxWidth
    } else {
        options.inDensity = options.outHeight
        options.inTargetDensity = options.inSampleSize * maxHeight
    }
    options.inPreferredConfig = Bitmap.Config.RGB_565
    options.inJustDecodeBounds = false
    return decodeFile(fileDescriptor, options)
}

/** Decode file and on errors attempt to resolve them */
fun decodeFile(fileDescriptor: FileDescriptor, options: BitmapFactory.Options): Bitmap {
    try {
        try {
            return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options)
        } catch (e: IllegalArgumentException) {
            // Log the options and retry without inBitmap
            logError(TAG, e.message ?: "")
            logError(TAG, "Bitmap options inDensity=" + options.inDensity)
            logError(TAG, "Bitmap options outWidth=" + options.outWidth)
            logError(TAG, "Bitmap options outHeight=" + options.outHeight)
            logError(TAG, "Bitmap options inBitmap=" + options.inBitmap)
            logError(TAG, "Bitmap options inSampleSize=" + options.inSampleSize)
            // The retry uses the same options, minus the reused bitmap.
            options.inBitmap = null
            return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options)
        }
    } catch (e: OutOfMemoryError) {
        // Each retry doubles inSampleSize. Starting from 1, it tries 2, 4, 8, 16 and 32, and a
        // failure at 32 is rethrown.
        if (options.inSampleSize > 16) {
            // Bail out to avoid recursive call depth
            logInfo(TAG, "Bailing from getting bitmap due to OutOfMemoryError", e)
            throw e
        }
        logError(TAG, "Reducing bitmap to half the size and half the color depth due to OutOfMemoryError.")
        options.inSampleSize *= 2
        options.inPreferredConfig = Bitmap.Config.RGB_565
        return decodeFile(fileDescriptor, options)
    }

}

/** Calculates reasonable in sample size based on memory class */
fun calculateInSampleSize(options: BitmapFactory.Options, maxWidth: Int, maxHeight: Int): Int {
    val lowMemoryScale = 2
    var inSampleSize = 1
    val height = options.outHeight
    val width = options.outWidth
    if (height > maxHeight || width > maxWidth) {
        val halfHeight = height / 2
        val halfWidth = width / 2
        // Calculate the largest inSampleSize value that is a power of 2 and keeps both
        // height and width larger than the requested height and width.
        while (halfHeight / inSampleSize > maxHeight && halfWidth / inSampleSize > maxWidth) {
            inSampleSize *= 2
        }
        // If we're running on a low memory device, limit total pixels even further
        if (SystemUtil.isLowMemoryDevice()) {
            // The cap is twice the target area. Each doubling of inSampleSize halves the counted
            // pixels until they fit under it.
            var pixels = (height * width / inSampleSize).toLong()
            val maxPixels = (maxWidth * maxHeight * 2).toLong()
            while (pixels > maxPixels) {
                logError(TAG, "Reducing image size due to total pixel count $pixels, cap is $maxPixels")
                inSampleSize *= 2
                pixels /= 2
            }
        }
    } else {
        // The image already fits, but low-memory devices still sample at 2.
        inSampleSize *= if (SystemUtil.isLowMemoryDevice()) lowMemoryScale else 1
    }
    return inSampleSize
}

fun loadAdBitmap(adSource: AdSource): Bitmap {
    val inputStream = Storage.getStorage().loadFile(adSource.source, adSource.adUrl, Application.getAppResources().getBoolean(R.bool.debug))
    return decodeStream(inputStream)
}
