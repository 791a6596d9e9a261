package com.velrotor.reader.ui.kioskcontent

import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import com.b.a.a.b_2
import com.velrotor.reader.R

class AppendixCardViewHolder(itemView: View) : ViewHolder(itemView) {

    val recyclerView = mView.findViewById<RecyclerView>(R.id.appendix_recycler_view)!!.apply {
        // Applied once when the holder is created, using start gravity.
        b_2(Gravity.START).a(this)
    }

}
