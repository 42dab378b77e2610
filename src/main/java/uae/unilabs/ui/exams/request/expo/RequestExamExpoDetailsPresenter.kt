/*
 * Completes an exam request with expo answers and moves between request steps. The exam being
 * built arrives only through a ScheduleExamEvent on RxBus, subscribed from the constructor, which
 * stores that exam and its staff flag. requestExam then copies the stored exam with the five
 * answers and submits it on an IO thread, reporting back on the main thread. Step changes are
 * published as StepActionEvent rather than sent to the view.
 */
package uae.unilabs.ui.exams.request.expo

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import uae.unilabs.base.BasePresenter
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.ReloadExamsEvent
import uae.unilabs.data.local.rx.events.ScheduleExamEvent
import uae.unilabs.data.local.rx.events.StepActionEvent
import uae.unilabs.data.model.ExamBody
import uae.unilabs.data.repository.clinics.ClinicsRepository
import uae.unilabs.utils.Constants

class RequestExamExpoDetailsPresenter(private val clinicsRepository: ClinicsRepository) : BasePresenter<RequestExamExpoDetailsContract.View>(), RequestExamExpoDetailsContract.Presenter {

    /**
     * Tracks if the current exam request is from a member of staff,
     * which decides the step to return to
     */
    private var isExpoStaffMember: Boolean = false

    /**
     * Null until a ScheduleExamEvent is handled, and requestExam needs it to be set.
     */
    private var currentExam: ExamBody? = null

    init {
        // Schedule Exam Event listener
        RxBus.listen(ScheduleExamEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleScheduleExamEvent(it) }
                .addTo(disposables)
    }

    /**
     * On success it publishes ReloadExamsEvent, hides loading and notifies the view. On error it
     * hides loading and passes the throwable on, leaving currentExam untouched, so a retry
     * rebuilds from the same base.
     */
    override fun requestExam(visitedExpo: String, livingInExpo: String, testingPurpose: String, ticketType: String?, ticketNumber: String?) {
        view?.changeLoadingVisibility(true)

        // The copy changes only these five fields and leaves currentExam as received, and !!
        // throws NullPointerException if no exam has arrived yet.
        val examModel = currentExam!!.copy(
                visitedExpo = visitedExpo,
                livingInExpo = livingInExpo,
                testingPurpose = testingPurpose,
                ticketType = ticketType,
                ticketNumber = ticketNumber
        )

        // Send request
        clinicsRepository.requestExam(examModel)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = {
                            view?.changeLoadingVisibility(false)
                            view?.onErrorReceived(it)
                        },
                        onComplete = {
                            // Ask listeners to reload the exams
                            RxBus.publish(ReloadExamsEvent())
                            // Update views
                            view?.changeLoadingVisibility(false)
                            view?.onExamSuccessfullyRequested()
                        }
                )
                .addTo(disposables)
    }

    override fun returnToPreviousPage() {
        // For example, isExpoStaffMember false publishes StepActionEvent(SKIP_BACK), while staff
        // get BACK.
        when {
            isExpoStaffMember -> sendStepAction(Constants.StepAction.BACK)
            else -> sendStepAction(Constants.StepAction.SKIP_BACK)
        }
    }

    override fun sendStepAction(stepAction: Constants.StepAction) {
        RxBus.publish(StepActionEvent(stepAction))
    }

    /**
     * Each event overwrites both fields, so the latest one wins and the staff flag always matches
     * the stored exam.
     */
    private fun handleScheduleExamEvent(event: ScheduleExamEvent) {
        val examModel = event.exam

        isExpoStaffMember = examModel.isExpoStaffMember
        currentExam = examModel
    }

}
