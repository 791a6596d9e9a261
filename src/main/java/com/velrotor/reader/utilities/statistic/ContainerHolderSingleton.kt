package com.velrotor.reader.utilities.statistic

import com.google.android.gms.d.b_2

/**
 * This Singleton holds the container that was loaded, which is kept for the entire application.
 */
object ContainerHolderSingleton {
    /**
     * Kept for the whole process; set from outside, with null clearing it.
     */
    private var containerHolder: b_2? = null

    fun setContainerHolder(containerHolder: b_2?) {
        this.containerHolder = containerHolder
    }
}
