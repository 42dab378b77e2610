/*
 * Passes StepActionEvent values published on RxBus to the view's onStepActionReceived on the main
 * thread, which drives the request screen's step navigation.
 */
package uae.unilabs.ui.exams.request

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import uae.unilabs.base.BasePresenter
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.StepActionEvent

class RequestExamPresenter : BasePresenter<RequestExamContract.View>(), RequestExamContract.Presenter {

    /**
     * The subscription starts when the presenter is built, before any view is attached. Events
     * that arrive while view is null are dropped.
     */
    init {
        RxBus.listen(StepActionEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { handleStepActionEvent(it) }
            .addTo(disposables)
    }

    // region 'Navigation'
    private fun handleStepActionEvent(event: StepActionEvent) {
        // send step action event to view
        view?.onStepActionReceived(event.step)
    }
    // endregion
}
