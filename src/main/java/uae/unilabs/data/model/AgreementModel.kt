/*
 * Carries one named agreement, its text and its accepted flag between Android components as a
 * Parcelable, and classifies it by matching its title against three fixed codes.
 */
package uae.unilabs.data.model

import android.os.Parcel
import android.os.Parcelable

data class AgreementModel(
    val title: String, var agreement: String, var status: Boolean
) : Parcelable {

    /**
     * The write order here must match the reads in createFromParcel; the flag goes out as the int
     * 1 or 0.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(title)
        parcel.writeString(agreement)
        parcel.writeInt(if (status) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Exact, case-sensitive comparison, so a title of "auth" matches none of the three checks.
     */
    fun isAgreementAuth() = title == AGREEMENT_AUTH

    fun isAgreementDoctorPortal() = title == AGREEMENT_DOCTOR_PORTAL

    fun isAgreementMarketing() = title == AGREEMENT_MARKETING

    companion object {
        private const val AGREEMENT_AUTH = "AUTH"
        private const val AGREEMENT_MARKETING = "MARKETING"
        private const val AGREEMENT_DOCTOR_PORTAL = "DOCTOR_PORTAL"
        @JvmField
        val CREATOR: Parcelable.Creator<AgreementModel> = object : Parcelable.Creator<AgreementModel> {
            override fun createFromParcel(parcel: Parcel): AgreementModel {
                // Because of the !!, a parcel holding a null title or agreement makes this throw a
                // NullPointerException.
                return AgreementModel(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<AgreementModel?> {
                return arrayOfNulls(size)
            }
        }
    }
}
