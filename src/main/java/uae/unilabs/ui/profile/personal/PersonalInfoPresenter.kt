/*
 * Shows the stored session user on the personal-info screen and saves edits. An edit goes to the
 * server off the main thread, and the local session copy is replaced only after the call
 * completes. Results reach the attached view on the main thread, and the subscription joins the
 * presenter's disposables.
 */
package uae.unilabs.ui.profile.personal

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import uae.unilabs.base.BasePresenter
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.repository.session.SessionRepository
import uae.unilabs.data.repository.user.UserRepository

class PersonalInfoPresenter(
        private val userRepository: UserRepository,
        private val sessionRepository: SessionRepository
): BasePresenter<PersonalInfoContract.View>(), PersonalInfoContract.Presenter {

    override fun loadUserInformation() {
        // This runs synchronously, and the value is dropped if no view is attached.
        view?.onUserInformationRetrieved(sessionRepository.getUser())
    }

    override fun updateUser(user: UserModel) {
        view?.changeLoadingVisibility(true)
        // Only address, zipcode and city go into the request model, while the full user is kept
        // for the session update.
        userRepository.updateUser(UserModel(
                address = user.address,
                zipcode = user.zipcode,
                city = user.city
        ))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { error ->
                            view?.changeLoadingVisibility(false)
                            view?.onErrorReceived(error)
                        },
                        onComplete = {
                            sessionRepository.updateUser(user)
                            view?.onUserSuccessfullyEdited()
                        }
                )
                .addTo(disposables)
    }
}
