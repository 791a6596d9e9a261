/*
 * Glide helpers for AspectImageView that first fix the view's aspect ratio from known image
 * dimensions and then load a file or URL into it. The options lambda can add request settings
 * before into() starts the load.
 */
package com.velrotor.reader.view

import com.bumptech.glide.Glide
import com.bumptech.glide.DrawableRequestBuilder
import java.io.File

fun AspectImageView.loadFile(
        file: File,
        imageWidth: Int,
        imageHeight: Int,
        options: DrawableRequestBuilder<File>.() -> DrawableRequestBuilder<File>) {
    // A zero or negative dimension leaves any earlier ratio in place.
    if (imageWidth > 0 && imageHeight > 0) {
        setAspectRatioFromSize(imageWidth, imageHeight)
    }
    val request = Glide.with(context).load(file).options()
    request.into(this@loadFile)
}

/**
 * Both dimensions default to 0, which skips the ratio, and options returns the request unchanged.
 */
fun AspectImageView.loadUrl(
        url: String,
        imageWidth: Int = 0,
        imageHeight: Int = 0,
        options: DrawableRequestBuilder<String>.() -> DrawableRequestBuilder<String> = { this }) {
    if (imageWidth > 0 && imageHeight > 0) {
        setAspectRatioFromSize(imageWidth, imageHeight)
    }
    val request = Glide.with(context).load(url).options()
    request.into(this@loadUrl)
}
