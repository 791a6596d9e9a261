/*
 * Supplies one RssDetailFragment per FullRSS entry, titled by that entry's category. The list is
 * kept by reference, so getCount reflects its current size.
 */
package com.velrotor.reader.adapters

import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import com.velrotor.reader.fragments.RssDetailFragment
import com.velrotor.reader.model.content.FullRSS

class RssPagerAdapter(fm: FragmentManager, private val rssList: List<FullRSS>) : RegisteringFragmentStatePagerAdapter(fm) {

    override fun getCount(): Int {
        return rssList.size
    }

    override fun getItem(position: Int): Fragment {
        // A fresh fragment is built on each call, and the base class decides when one is reused.
        return RssDetailFragment.newInstance(rssList[position])
    }

    override fun getPageTitle(position: Int): CharSequence {
        return rssList[position].category
    }

}
