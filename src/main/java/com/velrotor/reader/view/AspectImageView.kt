/*
 * An ImageView that keeps a fixed width-to-height ratio once one is set and otherwise measures
 * like a plain ImageView. The ratio lives in a ViewAspectRatioMeasurer that onMeasure delegates
 * to. Setting a ratio only replaces the measurer and requests no new layout.
 */
package com.velrotor.reader.view

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.widget.ImageView
import com.velrotor.reader.view.helpers.ViewAspectRatioMeasurer

open class AspectImageView : ImageView {
    protected var measurer: ViewAspectRatioMeasurer? = null

    constructor(context: Context): super(context)
    constructor(context: Context, attrs: AttributeSet): super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int): super(context, attrs, defStyleAttr)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes)

    fun setAspectRatioFromSize(width: Int, height: Int) {
        // For example, 300 by 200 gives 1.5; if the ratio is unchanged, the current measurer is
        // kept.
        val ratio = width.toDouble() / height.toDouble()
        if (measurer?.getAspectRatio() == ratio) return
        measurer = ViewAspectRatioMeasurer(ratio)
    }

    fun setAspectRatio(aspectRatio: Double) {
        if (measurer?.getAspectRatio() == aspectRatio) return
        measurer = ViewAspectRatioMeasurer(aspectRatio)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // apply returns the non-null measurer, so the default measure runs only while no ratio has
        // been set.
        measurer?.apply {
            measure(widthMeasureSpec, heightMeasureSpec)
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight())
        } ?: super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
