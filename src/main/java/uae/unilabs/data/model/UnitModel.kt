/*
 * Holds one unit's location, contact details, specialties and opening hours, and lets it travel
 * between Android components as a Parcelable. writeToParcel writes the fields in a fixed order,
 * and the nested Creator reads them back in that same order. Adding or moving a field means
 * changing both together.
 */
package uae.unilabs.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.maps.model.LatLng

data class UnitModel(
    val id: Int,
    var name: String?,
    var districtName: String?,
    var districtId: String?,
    val address: String?,
    val phone: String?,
    val latitude: Double,
    val longitude: Double,
    val specialties: List<String>,
    val openingTime: List<String>?,
    var distance: Double,
    val canSchedule: Boolean,
) : Parcelable {

    /**
     * A new LatLng is built from the stored coordinates on every read.
     */
    val latLng: LatLng
        get() = LatLng(latitude, longitude)

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(name)
        parcel.writeString(districtName)
        parcel.writeString(districtId)
        parcel.writeString(address)
        parcel.writeString(phone)
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
        parcel.writeStringList(specialties)
        parcel.writeStringList(openingTime)
        parcel.writeDouble(distance)
        // The Boolean is stored as an Int: 1 for true and 0 for false. On reading, any nonzero
        // value counts as true.
        parcel.writeInt(if (canSchedule) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<UnitModel> {
        override fun createFromParcel(parcel: Parcel): UnitModel {
            return UnitModel(
                parcel.readInt(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readDouble(),
                parcel.readDouble(),
                parcel.createStringArrayList() as List<String>,
                parcel.createStringArrayList() as List<String>?,
                parcel.readDouble(),
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<UnitModel?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UnitModel> = Creator()
    }

}
