package uae.unilabs.data.model

import android.os.Parcel
import android.os.Parcelable
import kotlinx.parcelize.Parceler
import kotlinx.parcelize.Parcelize

/**
 * One lab report of the patient. The specialty name and the custom name are filled in by the app
 * after loading.
 */
@Parcelize
class ExamResultModel(
    val id: String? = null,
    name: String? = null,
    val createdDate: String? = null,
    val studyId: Int? = null,
    val downloadable: Boolean? = null,
    val specialtyId: String? = null,
    var specialtyName: String? = null,
    var customName: String? = null,
) : Parcelable {

    /**
     * A result the user renamed shows its custom name; otherwise the name the server sent.
     */
    val name: String? = name
        get() = customName.takeUnless { it.isNullOrEmpty() } ?: field

    /**
     * Writes the name as shown, so a renamed result still shows its custom name after a parcel.
     */
    private companion object : Parceler<ExamResultModel> {
        /**
         * Fields are read in exactly the order write() writes them. A change to one method must be
         * mirrored in the other.
         */
        override fun create(parcel: Parcel) = ExamResultModel(
            id = parcel.readString(),
            name = parcel.readString(),
            createdDate = parcel.readString(),
            studyId = parcel.readValue(Int::class.java.classLoader) as Int?,
            downloadable = parcel.readValue(Boolean::class.java.classLoader) as Boolean?,
            specialtyId = parcel.readString(),
            specialtyName = parcel.readString(),
            customName = parcel.readString(),
        )

        override fun ExamResultModel.write(parcel: Parcel, flags: Int) {
            parcel.writeString(id)
            // This is the getter, so a renamed result writes its custom name into the name slot.
            // After create, both the name field and customName hold the custom name.
            parcel.writeString(name)
            parcel.writeString(createdDate)
            // writeValue and readValue keep a null Int or Boolean distinct from 0 or false.
            parcel.writeValue(studyId)
            parcel.writeValue(downloadable)
            parcel.writeString(specialtyId)
            parcel.writeString(specialtyName)
            parcel.writeString(customName)
        }
    }
}
