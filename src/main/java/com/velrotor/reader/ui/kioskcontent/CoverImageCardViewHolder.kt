/*
 * Holds the views of a cover-image card. Every child is found inside rootLayout with a non-null
 * assertion, so a layout missing any id fails when the holder is built. CoverImageCardHelper.bind
 * fills these views and sets listeners on rootLayout and frontPageImage.
 */
package com.velrotor.reader.ui.kioskcontent

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.velrotor.reader.R
import com.velrotor.reader.view.AspectImageView

class CoverImageCardViewHolder(itemView: View) : ViewHolder(itemView) {

    val rootLayout = itemView.findViewById<ViewGroup>(R.id.cover_image_card)!!
    val title = rootLayout.findViewById<TextView>(R.id.title)!!
    val date = rootLayout.findViewById<TextView>(R.id.date)!!
    val image = rootLayout.findViewById<ImageView>(R.id.image)!!
    val headline = rootLayout.findViewById<TextView>(R.id.headline)!!
    val frontPageImage = rootLayout.findViewById<AspectImageView>(R.id.front_page_image)!!
}
