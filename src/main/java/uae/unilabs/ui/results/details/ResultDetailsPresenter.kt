/*
 * Fetches a single exam result and an images report from the user repository on the IO scheduler,
 * then hands them to the view on the Android main thread. Each subscription is added to the base
 * presenter's disposables. Renaming an exam sets the custom name on the model, stores it through
 * the repository and broadcasts a CustomExamEvent on the RxBus. Every view call is null-safe, so
 * results that arrive while the view is null are skipped.
 */
package uae.unilabs.ui.results.details

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import uae.unilabs.base.BasePresenter
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.CustomExamEvent
import uae.unilabs.data.model.ExamResultModel
import uae.unilabs.data.repository.user.UserRepository

class ResultDetailsPresenter(private val userRepository: UserRepository) : BasePresenter<ResultDetailsContract.View>(), ResultDetailsContract.Presenter {
    override fun loadResultDetails(resultId: String) {
        userRepository.getResult(resultId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = {
                    if (it != null) {
                        // A null result counts as a failure, so the view gets the generic error
                        // message instead of a report.
                        view?.onReportReceived(it)
                    } else {
                        view?.showGenericErrorMessage()
                    }
                },
                onError = {
                    view?.onErrorReceived(it)
                }).addTo(disposables)
    }

    override fun updateExamName(examResult: ExamResultModel, customName: String) {
        // Exams without an id are ignored entirely: nothing is stored and no event is published.
        if (examResult.id == null) return
        examResult.customName = customName
        userRepository.addCustomExam(examResult)
        // The event carries the same model that was just changed, so subscribers receive the new
        // customName.
        RxBus.publish(CustomExamEvent(examResult))
    }

    override fun getImagesReport(studyId: Int) {

        // The loader is shown before the request, and both the success path and the error path
        // hide it again.
        view?.changeLoadingVisibility(true)
        userRepository.getImagesReport(studyId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onSuccess = {
                    if (!it.url.isNullOrEmpty()) {
                        // Reached only when the url is non-empty; a null or empty url just hides
                        // the loader without telling the view.
                        view?.onImagesReportReceived(it)
                    }
                    view?.changeLoadingVisibility(false)
                },
                onError = {
                    view?.changeLoadingVisibility(false)
                    view?.logError(it)
                }).addTo(disposables)
    }
}
