/*
 * Links the personal info screen with its presenter: the view asks to load or update the user, and
 * results return through two callbacks.
 */
package uae.unilabs.ui.profile.personal

import uae.unilabs.base.BaseContract
import uae.unilabs.data.model.UserModel

interface PersonalInfoContract {

    interface Presenter : BaseContract.Presenter<View> {
        fun loadUserInformation()
        fun updateUser(user: UserModel)
    }

    interface View : BaseContract.View {
        fun onUserInformationRetrieved(loggedUser: UserModel?)
        fun onUserSuccessfullyEdited()
    }
}
