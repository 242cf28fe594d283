/*
 * An inventory item as the inventory details dialog shows it: the comment left on it, if any.
 */
package drarira.robin.give_tickets.model.network

import android.os.Parcel
import android.os.Parcelable

class InventoryModel(val comment: String?) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(comment)

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<InventoryModel> {
            override fun createFromParcel(source: Parcel) = InventoryModel(source.readString())
            override fun newArray(size: Int) = arrayOfNulls<InventoryModel>(size)
        }
    }
}
