/*
 * Carries one top story's cover (customer, catalog number, reference id, title and image) as a
 * Parcelable, so it can be passed in Bundles and Intents. writeToParcel and the Parcel constructor
 * must handle the fields in the same order, and CREATOR rebuilds instances through that
 * constructor.
 */
package com.velrotor.reader.ui.librarycontent

import android.os.Parcel
import android.os.Parcelable
import com.velrotor.reader.model.content.Image

data class TopStoryCoverData(
        private val customer: String,
        private val catalog: Int,
        val refId: String,
        val title: String,
        val image: Image) : Parcelable {

    /**
     * Reads the fields in exactly the order writeToParcel writes them, and a null string throws
     * through !!.
     */
    constructor(source: Parcel) : this(
    source.readString()!!,
    source.readInt(),
    source.readString()!!,
    source.readString()!!,
    source.readSerializable() as Image
    )

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int): Unit = with(parcel) {
        parcel?.writeString(customer)
        parcel?.writeInt(catalog)
        parcel?.writeString(refId)
        parcel?.writeString(title)
        parcel?.writeSerializable(image)
    }

    companion object {
        /**
         * This exposes CREATOR as a static field, which is the name the platform's Parcelable
         * lookup requires.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TopStoryCoverData> = object : Parcelable.Creator<TopStoryCoverData> {
            override fun createFromParcel(source: Parcel): TopStoryCoverData = TopStoryCoverData(source)
            override fun newArray(size: Int): Array<TopStoryCoverData?> = arrayOfNulls(size)
        }
    }
}
