/*
 * Drives the exam location step: it reacts to unit selections and country lists from the event
 * buses, tells the view which kind of unit was picked, and loads exam types per unit through the
 * clinics repository, caching them in memory. Exam requests are built from the logged-in session
 * user. Either they are sent straight to the repository, or they are handed to later steps through
 * RxBus as a ScheduleExamEvent followed by a forward step action. Network work runs on the io
 * scheduler with results on the main thread, and every subscription is added to the shared
 * disposables.
 */
package uae.unilabs.ui.exams.request.location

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
import uae.unilabs.data.local.rx.events.SelectedUnitEvent
import uae.unilabs.data.local.rx.events.StepActionEvent
import uae.unilabs.data.model.ExamBody
import uae.unilabs.data.model.ExamTypeModel
import uae.unilabs.data.model.UnitModel
import uae.unilabs.data.repository.clinics.ClinicsRepository
import uae.unilabs.data.repository.session.SessionRepository
import uae.unilabs.utils.Constants

class RequestExamChooseLocationPresenter(
    private val clinicsRepository: ClinicsRepository,
    private val sessionRepository: SessionRepository
) : BasePresenter<RequestExamChooseLocationContract.View>(), RequestExamChooseLocationContract.Presenter {

    // Unit ids that map to a special unit type; any other unit is regular
    private val abuDhabiIds = hashSetOf(258, 259)
    private val driveThroughIds = hashSetOf(257, 260)
    private val expoIds = hashSetOf(513, 514)
    private val homeCareIds = hashSetOf(261, 268)

    /**
     * Exam types cached by unit id; an empty list counts as a miss, so a unit with no exam types
     * is fetched again on each call.
     */
    private val examTypesPerUnit = HashMap<Int, List<ExamTypeModel>>()

    /**
     * These subscriptions start as soon as the presenter is built, before any view may be
     * attached; results go through view?. and are dropped while no view is set.
     */
    init {
        RxBus.listen(SelectedUnitEvent::class.java)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event -> handleSelectedUnitEvent(event) }
            .addTo(disposables)
        RxPersistentBus.observeCountries()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { event -> handleCountriesEvent(event) }
            .addTo(disposables)
    }

    /**
     * Content is shown right away, while exam types for the unit still load on their own and use
     * the separate loading indicator. The session user must be present or the !! throws.
     */
    override fun loadInformation(selectedUnit: UnitModel?) {
        view?.showLoading()
        selectedUnit?.let { unit ->
            showSelectedUnitInformation(unit)
            getExamTypes(unit.id)
        }
        view?.displayInformation(sessionRepository.user!!)
        view?.showContent()
    }

    override fun getExamTypes(unitId: Int) {
        view?.changeLoadingVisibility(true)
        val existingExamTypes = examTypesPerUnit[unitId]
        // Cache hit: the view gets the stored list without a network call.
        if (!existingExamTypes.isNullOrEmpty()) {
            view?.changeLoadingVisibility(false)
            view?.onExamTypesRetrieved(existingExamTypes)
        } else {
            clinicsRepository.getExamTypes(unitId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy (
                    onSuccess = { examTypes ->
                        examTypesPerUnit[unitId] = examTypes
                        view?.changeLoadingVisibility(false)
                        view?.onExamTypesRetrieved(examTypes)
                    },
                    onError = { throwable ->
                        view?.changeLoadingVisibility(false)
                        view?.showGenericErrorMessage()
                        view?.logError(throwable)
                    }
                ).addTo(disposables)
        }
    }

    override fun requestExam(unitId: Int, examTypeId: String, nationalityCountryId: String, prefDate: String) {
        view?.changeLoadingVisibility(true)
        val user = sessionRepository.user!!
        // Name "Ana" with surname "Silva" gives "Ana Silva"; a blank name with surname "Silva"
        // gives "Silva"; if both are null the result is "".
        val patientName = when {
            !user.name.isNullOrBlank() && !user.surname.isNullOrBlank() -> {
                "%s %s".format(user.name, user.surname)
            }
            !user.name.isNullOrBlank() -> user.name ?: ""
            else -> user.surname ?: ""
        }

        val examBody = ExamBody(
            snsPin = user.pin?.toInt(), prefDate = prefDate, examTypeId = examTypeId, unitId = unitId, phone = user.phone,
            name = patientName, emiratesId = user.emiratesId, passport = user.passportNumber,
            nationality = nationalityCountryId, mobileNumber = user.mobile, emailAddress = user.email, gender = user.gender
        )

        clinicsRepository.requestExam(examBody)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeBy(
                onComplete = {
                    RxBus.publish(ReloadExamsEvent())
                    view?.changeLoadingVisibility(false)
                    view?.onExamSuccessfullyRequested()
                },
                onError = { throwable ->
                    view?.changeLoadingVisibility(false)
                    view?.onErrorReceived(throwable)
                }
            ).addTo(disposables)
    }

    /**
     * Makes no network call. It fills an ExamBody with an empty nationality and no name, then
     * publishes it with the unit type for the following scheduling steps.
     */
    override fun updateExamInformation(
        unitType: Constants.UnitType,
        unitId: Int,
        examTypeId: String,
        prefDate: String,
        expoStaffMember: String?
    ) {
        val user = sessionRepository.user!!

        val examBody = ExamBody(
            snsPin = user.pin?.toInt(), prefDate = prefDate, examTypeId = examTypeId, unitId = unitId, phone = user.phone,
            emiratesId = user.emiratesId, passport = user.passportNumber, nationality = "",
            mobileNumber = user.mobile, emailAddress = user.email, gender = user.gender, isExpoStaff = expoStaffMember
        )
        // The body is published before the forward step action.
        RxBus.publish(ScheduleExamEvent(examBody, unitType))
        RxBus.publish(StepActionEvent(Constants.StepAction.FORWARD))
    }

    override fun sendStepAction(stepAction: Constants.StepAction) {
        RxBus.publish(StepActionEvent(stepAction))
    }

    private fun handleSelectedUnitEvent(event: SelectedUnitEvent) {
        showSelectedUnitInformation(event.unit)
    }

    private fun showSelectedUnitInformation(selectedUnit: UnitModel?) {
        // REGULAR is kept when the unit is null or its id is in none of the sets. For example, id
        // 257 is in driveThroughIds, so it yields DRIVE_THROUGH.
        var unitType = Constants.UnitType.REGULAR
        selectedUnit?.let { unit ->
            if (unit.id in abuDhabiIds) {
                unitType = Constants.UnitType.ABU_DHABI
            } else if (unit.id in driveThroughIds) {
                unitType = Constants.UnitType.DRIVE_THROUGH
            } else if (unit.id in expoIds) {
                unitType = Constants.UnitType.EXPO
            } else if (unit.id in homeCareIds) {
                unitType = Constants.UnitType.HOME_CARE
            }
        }

        view?.onUnitInformationUpdated(selectedUnit, unitType)
    }

    private fun handleCountriesEvent(event: RxPersistentEvent<CountriesEvent>) {
        // A persistent event with no content gives the view an empty list rather than null.
        view?.onCountriesRetrieved(event.content?.countries ?: emptyList())
    }
}
