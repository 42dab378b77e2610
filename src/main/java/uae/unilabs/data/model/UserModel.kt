/*
 * Holds a user's profile and agreement flags, builds display names and initials from the name
 * fields, and writes itself to an Android Parcel. getNameInitials works from the output of
 * getFirstAndLastName, which in turn reads name and surname. The agreement methods read and change
 * the shared AgreementsModel held in agreements. writeToParcel and CREATOR must use the same field
 * order: id goes first, behind a presence int, and agreements is written by AgreementsModel
 * itself.
 */
package uae.unilabs.data.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import uae.unilabs.R
import uae.unilabs.utils.Constants

/**
 * The JSON keys "sex" and "locality" map to gender and city, and verified defaults to true.
 */
data class UserModel(
    val id: Long? = null,
    var name: String? = null,
    var surname: String? = null,
    var email: String? = null,
    var birthDate: String? = null,
    @SerializedName("sex")
    var gender: String? = null,
    val mobile: String? = null,
    val phone: String? = null,
    var emiratesId: String? = null,
    var passportNumber: String = "",
    var address: String = "",
    var zipcode: String = "",
    val sns: String = "",
    val qrcodeToken: String = "",
    @SerializedName("locality")
    var city: String = "",
    var avatar: String = "",
    var agreements: AgreementsModel = AgreementsModel(),
    var verified: Boolean = true,
    var code: String? = null,
    var pin: String? = null,
) : Parcelable {

    fun changeAuthAgreementStatus(status: Boolean) {
        agreements.authAgreement = status
    }

    fun changeDoctorPortalAgreement(status: Boolean) {
        agreements.doctorPortal = status
    }

    fun changeMarketingAgreement(status: Boolean) {
        agreements.marketingAgreement = status
    }

    fun getMarketingAgreementActivatedState(): Boolean = agreements.marketingAgreement

    fun getDoctorPortalAgreementActivatedState(): Boolean = agreements.doctorPortal

    fun addMarketingAgreement() {
        changeMarketingAgreement(true)
    }

    /**
     * Gender is uppercased before the comparison, so the stored case does not matter, and a null
     * gender gives false.
     */
    fun isMale() = gender?.uppercase() == Constants.Values.GENDER_MALE

    fun isFemale() = gender?.uppercase() == Constants.Values.GENDER_FEMALE

    /**
     * Any value that is not male, null included, gives the female string.
     */
    fun getGenderDescriptionResId() = if (isMale()) R.string.option_text_male else R.string.option_text_female

    /**
     * The name is split on single spaces after trimming, so " Ann Marie " gives "Ann", and a null
     * name gives "".
     */
    fun getFirstName(): String {
        val cleanNames = name?.trim()?.split(" ")
        return cleanNames.orEmpty().run { if (isNotEmpty()) first() else "" }
    }

    fun getFirstAndLastName(): String {
        // A blank name or surname is dropped before splitting so it does not count as a one-element
        // list containing "".
        val cleanNames = name?.trim()?.takeIf { it.isNotBlank() }?.split(" ").orEmpty()
        val cleanSurnames = surname?.trim()?.takeIf { it.isNotBlank() }?.split(" ").orEmpty()

        // Name and surname together give the first name and the last surname, so "Ann Marie" with
        // "Lee Smith" gives "Ann Smith". A name alone gives its first and last words, so "Ann
        // Marie" stays "Ann Marie". A surname alone "Lee" gives "Lee".
        return when {
            cleanNames.isNotEmpty() && cleanSurnames.isNotEmpty() -> {
                String.format("%s %s", cleanNames.first(), cleanSurnames.last())
            }
            cleanNames.isNotEmpty() && cleanNames.size > 1 -> {
                String.format("%s %s", cleanNames.first(), cleanNames.last())
            }
            cleanNames.isNotEmpty() -> cleanNames.first()
            cleanSurnames.isNotEmpty() && cleanSurnames.size > 1 -> {
                String.format("%s %s", cleanSurnames.first(), cleanSurnames.last())
            }
            else -> cleanSurnames.firstOrNull().orEmpty()
        }
    }

    fun getNameInitials(): String {
        // The first letter of the first and last words is taken, so "Ann Smith" gives "AS", a
        // single "Ann" gives "A", and an empty result gives "".
        val nameAndSurname = getFirstAndLastName().split(" ")
        return if (nameAndSurname.size > 1) {
            String.format("%s%s", nameAndSurname.first().first(), nameAndSurname.last().first())
        } else nameAndSurname.firstOrNull()?.firstOrNull()?.toString().orEmpty()
    }

    /**
     * These two checks are independent, so a user with both a passport number and an Emirates ID
     * counts as both.
     */
    fun isVisitor() = passportNumber.isNotEmpty()

    fun isCitizenOrResident() = !emiratesId.isNullOrEmpty()

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // A presence flag of 0 or 1 comes before the id, so a null id can be told apart when
        // reading back.
        if (id == null) dest.writeInt(0)
        else {
            dest.writeInt(1)
            dest.writeLong(id)
        }
        dest.writeString(name)
        dest.writeString(surname)
        dest.writeString(email)
        dest.writeString(birthDate)
        dest.writeString(gender)
        dest.writeString(mobile)
        dest.writeString(phone)
        dest.writeString(emiratesId)
        dest.writeString(passportNumber)
        dest.writeString(address)
        dest.writeString(zipcode)
        dest.writeString(sns)
        dest.writeString(qrcodeToken)
        dest.writeString(city)
        dest.writeString(avatar)
        // The agreements are written inline at this position, and AgreementsModel.CREATOR reads
        // them back from the same place.
        agreements.writeToParcel(dest, flags)
        // The boolean is stored as 1 or 0, and any nonzero value reads back as true.
        dest.writeInt(if (verified) 1 else 0)
        dest.writeString(code)
        dest.writeString(pin)
    }

    companion object CREATOR : Parcelable.Creator<UserModel> {
        /**
         * The reads follow the exact order of writeToParcel. The non-null String fields use !!
         * because writeToParcel writes them from non-null properties.
         */
        override fun createFromParcel(parcel: Parcel): UserModel = UserModel(
            id = if (parcel.readInt() == 0) null else parcel.readLong(),
            name = parcel.readString(),
            surname = parcel.readString(),
            email = parcel.readString(),
            birthDate = parcel.readString(),
            gender = parcel.readString(),
            mobile = parcel.readString(),
            phone = parcel.readString(),
            emiratesId = parcel.readString(),
            passportNumber = parcel.readString()!!,
            address = parcel.readString()!!,
            zipcode = parcel.readString()!!,
            sns = parcel.readString()!!,
            qrcodeToken = parcel.readString()!!,
            city = parcel.readString()!!,
            avatar = parcel.readString()!!,
            agreements = AgreementsModel.CREATOR.createFromParcel(parcel),
            verified = parcel.readInt() != 0,
            code = parcel.readString(),
            pin = parcel.readString(),
        )

        override fun newArray(size: Int): Array<UserModel?> = arrayOfNulls(size)
    }
}
