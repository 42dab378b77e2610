/*
 * Declares the register screen's callbacks and the one presenter action that starts registration.
 */
package uae.unilabs.ui.register

import uae.unilabs.base.BaseContract
import uae.unilabs.data.model.UserModel

interface RegisterContract {

    interface View : BaseContract.View {

        fun onNewSession()

        fun onRegistrationError(userModel: UserModel)
    }

    interface Presenter : BaseContract.Presenter<View> {

        fun registerUser(user: UserModel)
    }
}
