/*
 * Collapses a list of agreements into three booleans, serialized by Gson under the names in the
 * annotations, and passes that summary between components as a Parcelable.
 */
package uae.unilabs.data.model

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class AgreementsModel(
    @SerializedName("auth_agreement")
    var authAgreement: Boolean = false,
    @SerializedName("marketing_agreement")
    var marketingAgreement: Boolean = false,
    @SerializedName("doctor_portal")
    var doctorPortal: Boolean = false
) : Parcelable {

    /**
     * Each flag takes the status of the first agreement whose title matches, or false if none
     * does; for example, [AUTH true, MARKETING false] gives (true, false, false).
     */
    constructor(agreements: List<AgreementModel>) : this(
        agreements.find { it.isAgreementAuth() }?.status ?: false,
        agreements.find { it.isAgreementMarketing() }?.status ?: false,
        agreements.find { it.isAgreementDoctorPortal() }?.status ?: false
    )

    /**
     * Written as three ints in auth, marketing and doctor-portal order, which createFromParcel
     * reads back in the same order.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (authAgreement) 1 else 0)
        parcel.writeInt(if (marketingAgreement) 1 else 0)
        parcel.writeInt(if (doctorPortal) 1 else 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Parcelable
     * requires.
     */
    companion object CREATOR : Parcelable.Creator<AgreementsModel> {
        override fun createFromParcel(parcel: Parcel): AgreementsModel {
            return AgreementsModel(
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<AgreementsModel?> {
            return arrayOfNulls(size)
        }
    }
}
