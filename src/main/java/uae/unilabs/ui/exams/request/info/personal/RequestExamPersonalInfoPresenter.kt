/*
 * Holds the exam being built across request steps and fills in its personal details. Both
 * constructor subscriptions, for ScheduleExamEvent and for countries, are added to disposables and
 * deliver on the main thread. An incoming ScheduleExamEvent sets the stored exam and unit type.
 * requestExam then submits that exam through the clinics repository, while updateExamInformation
 * republishes it with a step action. Both methods need a ScheduleExamEvent to have arrived first.
 */
package uae.unilabs.ui.exams.request.info.personal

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
import uae.unilabs.data.repository.session.SessionRepository
import uae.unilabs.utils.Constants

class RequestExamPersonalInfoPresenter(
    private val clinicsRepository: ClinicsRepository,
    private val sessionRepository: SessionRepository
) : BasePresenter<RequestExamPersonalInfoContract.View>(), RequestExamPersonalInfoContract.Presenter {

    /**
     * Stays null until handleScheduleExamEvent runs, so requestExam and updateExamInformation
     * throw NullPointerException if called earlier.
     */
    private var currentExam: ExamBody? = null
    /**
     * Stays DRIVE_THROUGH until an event replaces it, and decides which step action
     * updateExamInformation publishes.
     */
    private var currentUnitType: Constants.UnitType = Constants.UnitType.DRIVE_THROUGH

    init {
        RxBus.listen(ScheduleExamEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::handleScheduleExamEvent)
            .addTo(disposables)

        RxPersistentBus.observeCountries()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(::handleCountriesEvent)
            .addTo(disposables)
    }

    override fun loadUserInformation() {
        // A null user from the session repository throws here.
        view?.showUserInformation(sessionRepository.getUser()!!)
    }

    override fun requestExam(name: String, surname: String, nationality: String) {
        view?.changeLoadingVisibility(show = true)

        // Takes a non-null snapshot, and only name, surname and nationality are overwritten in the
        // copy sent.
        val currentExam = this.currentExam!!
        clinicsRepository.requestExam(
            exam = currentExam.copy(
            name = name,
            surname = surname,
            nationality = nationality
        ))
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onError = { exception ->
                    view?.changeLoadingVisibility(show = false)
                    view?.onErrorReceived(exception)
                },
                onComplete = {
                    RxBus.publish(ReloadExamsEvent())
                    view?.changeLoadingVisibility(show = false)
                    view?.onExamSuccessfullyRequested()
                }
            )
            .addTo(disposables)
    }

    override fun updateExamInformation(
        name: String,
        surname: String,
        nationality: String,
        residency: String,
        address: String?,
        countryAddress: String?,
        cityAddress: String?
    ) {
        val exam = this.currentExam!!
        // This presenter also listens for ScheduleExamEvent, so the published copy can return
        // through handleScheduleExamEvent and replace currentExam.
        RxBus.publish(ScheduleExamEvent(
            exam = exam.copy(
                name = name,
                surname = surname,
                nationality = nationality,
                residency = residency,
                homeAddress = address,
                addressCountry = countryAddress,
                addressCity = cityAddress
            ),
            unitType = currentUnitType
        ))

        // Reads the stored currentExam, not the copy just published. For example, a
        // non-drive-through unit with isExpoStaffMember false or null gives SKIP_FORWARD, while
        // DRIVE_THROUGH or a staff member gives FORWARD.
        if (currentUnitType != Constants.UnitType.DRIVE_THROUGH && currentExam?.isExpoStaffMember != true) {
            RxBus.publish(StepActionEvent(Constants.StepAction.SKIP_FORWARD))
        } else {
            RxBus.publish(StepActionEvent(Constants.StepAction.FORWARD))
        }
    }

    override fun sendStepAction(stepAction: Constants.StepAction) {
        RxBus.publish(StepActionEvent(stepAction))
    }

    private fun handleScheduleExamEvent(event: ScheduleExamEvent) {
        currentExam = event.exam
        currentUnitType = event.unitType

        view?.updateFormFields(event.unitType)
    }

    private fun handleCountriesEvent(event: RxPersistentEvent<CountriesEvent>) {
        // A persistent event with no content still gives the view an empty list.
        view?.onCountriesRetrieved(event.content?.countries ?: emptyList())
    }
}
