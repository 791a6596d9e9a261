/*
 * Holds the appendix card's carousel and attaches a LinearSnapHelper to it, so a scroll settles
 * with the nearest item centred.
 */
package com.velrotor.reader.ui.kioskcontent

import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.support.v7.widget.LinearSnapHelper
import com.velrotor.reader.R

class AppendixCardViewHolder(itemView: View) : ViewHolder(itemView) {

    val recyclerView = mView.findViewById<RecyclerView>(R.id.appendix_recycler_view)!!.apply {
        LinearSnapHelper().attachToRecyclerView(this)
    }

}
