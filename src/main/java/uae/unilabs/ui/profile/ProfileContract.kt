/*
 * Defines the MVP contract for the profile screen. The Presenter takes user actions: picture,
 * consent, biometric, developer-unlock, feedback and logout changes. It answers by calling back
 * into the View. The View extends the shared base view, which supplies the loading and error hooks
 * the presenter also calls.
 */
package uae.unilabs.ui.profile

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import uae.unilabs.base.BaseContract
import uae.unilabs.data.model.UnitModel
import uae.unilabs.data.model.UserModel

interface ProfileContract {
    interface View : BaseContract.View {
        fun displayGuestMode()
        fun displayUserInformation(user: UserModel, isBiometricAuthEnabled: Boolean)
        fun setDefaultPhoto(defaultImage: Drawable?)
        fun onPhotoSuccessfullyConverted(image: Bitmap)
        fun onErrorUpdatingConsents()
        fun onErrorUpdatingProfilePicture()
        fun onProfilePictureSuccessfullyUpdated()
        fun onConsentsSuccessfullyUpdated()
        fun onUserAgreementsUpdated(user: UserModel?)
        fun scrollViewToTop()
        fun onFavoriteUnitRetrieved(unit: UnitModel?)
        fun onErrorSendingFeedback()
        fun onFeedbackSuccessfullySent()
        fun showDevUnlockContainer(isEnabled: Boolean)
    }

    /**
     * Every method returns Unit, so an implementation reports each outcome through the View
     * callbacks above rather than through return values.
     */
    interface Presenter : BaseContract.Presenter<View> {
        fun loadUserInformation()
        fun updateProfilePicture(defaultImage: Drawable?, image: Bitmap)
        fun updateUserDoctorPortalAgreementStatus(enable: Boolean)
        fun updateUserMarketingAgreementStatus(enable: Boolean)
        fun logout()
        fun updateBiometricAuthStatus(isEnabled: Boolean)
        fun sendUserFeedback(rating: String, comment: String)
        fun updateDevUnlockStatus(isEnabled: Boolean)
    }
}
