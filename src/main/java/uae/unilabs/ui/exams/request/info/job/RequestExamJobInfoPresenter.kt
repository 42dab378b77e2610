/*
 * Collects job-related answers for an exam request and either passes them to the next step or
 * submits the exam. A ScheduleExamEvent from RxBus supplies the exam being built and its unit
 * type, and the unit type is forwarded to the view so it can adjust its form. Countries come from
 * RxPersistentBus. updateExamInformation republishes the enriched exam and steps forward, while
 * requestExam sends it through clinicsRepository on an IO thread. Both paths need a
 * ScheduleExamEvent to have been handled first.
 */
package uae.unilabs.ui.exams.request.info.job

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers
import uae.unilabs.base.BasePresenter
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.RxPersistentBus
import uae.unilabs.data.local.rx.RxPersistentEvent
import uae.unilabs.data.local.rx.events.CountriesEvent
import uae.unilabs.data.local.rx.events.ReloadExamsEvent
import uae.unilabs.data.local.rx.events.ScheduleExamEvent
import uae.unilabs.data.local.rx.events.StepActionEvent
import uae.unilabs.data.model.ExamBody
import uae.unilabs.data.repository.clinics.ClinicsRepository
import uae.unilabs.utils.Constants

class RequestExamJobInfoPresenter(private val clinicsRepository: ClinicsRepository) : BasePresenter<RequestExamJobInfoContract.View>(), RequestExamJobInfoContract.Presenter {

    private var currentExam: ExamBody? = null

    /**
     * Stays DRIVE_THROUGH until a ScheduleExamEvent supplies a unit type.
     */
    private var currentUnitType: Constants.UnitType = Constants.UnitType.DRIVE_THROUGH

    /**
     * Both subscriptions start in the constructor. If an event is handled before a view attaches,
     * its data is still stored, but the calls on the view are skipped.
     */
    init {
        // Schedule Exam Event listener
        RxBus.listen(ScheduleExamEvent::class.java)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleScheduleExamEvent(it) }
                .addTo(disposables)

        // Pre-saved countries
        RxPersistentBus.observeCountries()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { handleCountriesEvent(it) }
                .addTo(disposables)
    }

    override fun sendStepAction(stepAction: Constants.StepAction) {
        RxBus.publish(StepActionEvent(stepAction))
    }

    /**
     * Publishes the same event type this presenter listens for, carrying the enriched exam and the
     * current unit type, then asks for the next step. Like requestExam, it throws if no exam has
     * arrived.
     */
    override fun updateExamInformation(jobTitle: String, companyName: String) {
        RxBus.publish(ScheduleExamEvent(
                exam = currentExam!!.copy(jobTitle = jobTitle, companyName = companyName),
                unitType = currentUnitType
        ))

        sendStepAction(Constants.StepAction.FORWARD)
    }

    /**
     * Follows the same submit path as the expo step: IO thread, main-thread result, and on success
     * ReloadExamsEvent, hiding the loading indicator and notifying the view.
     */
    override fun requestExam(examInfo: ExamBody) {
        view?.changeLoadingVisibility(true)

        // Only the listed job, labour, student and traveller fields come from examInfo, and all
        // others stay as in currentExam. Listed fields are replaced outright, so a jobTitle stored
        // earlier by updateExamInformation gives way to examInfo's value.
        val examModel = currentExam!!.copy(
                // JOB
                jobTitle = examInfo.jobTitle,
                workAddress = examInfo.workAddress,
                companyName = examInfo.companyName,
                riskPriority = examInfo.riskPriority,
                // LABOUR
                mainOccupation = examInfo.mainOccupation,
                campName = examInfo.campName,
                campLocation = examInfo.campLocation,
                campZone = examInfo.campZone,
                supervisorName = examInfo.supervisorName,
                supervisorId = examInfo.supervisorId,
                liveInLaborCamp = examInfo.liveInLaborCamp,
                // STUDENT
                occupation = examInfo.occupation,
                studentSchoolName = examInfo.studentSchoolName,
                studentGrade = examInfo.studentGrade,
                studentLearningMode = examInfo.studentLearningMode,
                // TRAVELLER
                travelledLately = examInfo.travelledLately,
                travelledCountry = examInfo.travelledCountry,
                travelBeginDate = examInfo.travelBeginDate,
                travelEndDate = examInfo.travelEndDate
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

    private fun handleScheduleExamEvent(event: ScheduleExamEvent) {
        currentExam = event.exam
        currentUnitType = event.unitType

        // The view gets the unit type on every event, so the form follows the latest one.
        view?.updateFormFields(event.unitType)
    }

    private fun handleCountriesEvent(event: RxPersistentEvent<CountriesEvent>) {
        // When content is missing, the view receives an empty list rather than null.
        view?.onCountriesRetrieved(event.content?.countries ?: emptyList())
    }

}
