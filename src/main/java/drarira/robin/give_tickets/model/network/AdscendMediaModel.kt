/*
 * An AdscendMedia video offer as the video details dialog shows it.
 */
package drarira.robin.give_tickets.model.network

import android.os.Parcel
import android.os.Parcelable

/**
 * The fields go into the parcel in one fixed order. writeToParcel and createFromParcel must change
 * together, or values come back in the wrong fields.
 */
class AdscendMediaModel(val title: String?, val description: String?, val requirements: String?, val reward: Int) :
    Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(title)
        dest.writeString(description)
        dest.writeString(requirements)
        dest.writeInt(reward)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<AdscendMediaModel> {
            // Kotlin evaluates arguments left to right, so the three readString calls return
            // title, description and requirements in the order they were written. readInt then
            // takes reward, which was written last.
            override fun createFromParcel(source: Parcel) =
                AdscendMediaModel(source.readString(), source.readString(), source.readString(), source.readInt())
            override fun newArray(size: Int) = arrayOfNulls<AdscendMediaModel>(size)
        }
    }
}
