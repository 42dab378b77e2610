/*
 * Collects the job, occupation and travel answers for an exam request, checks them as they change,
 * and hands the result to the presenter. Each picker field opens a bottom sheet or dialog when it
 * gains focus, stores the chosen value in a text field of the fragment, shows or hides the
 * dependent input group, and calls changeButtonStatus. That method reads both the stored choices
 * and the typed inputs, then swaps the disabled fixed button for the live advance button. The unit
 * type set by the presenter decides the path: EXPO units send only job title and company through
 * updateExamInformation, while other units confirm in a dialog and then build a full ExamBody in
 * sendExamRequest.
 */
package uae.unilabs.ui.exams.request.info.job

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.Group

import com.google.android.material.appbar.AppBarLayout

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

import uae.unilabs.R
import uae.unilabs.base.BaseFragment
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.NotificationMessageEvent
import uae.unilabs.data.model.CountryModel
import uae.unilabs.data.model.DateModel
import uae.unilabs.data.model.ExamBody
import uae.unilabs.data.model.NotificationMessageModel
import uae.unilabs.utils.Constants
import uae.unilabs.utils.extension.convertToApiShortFormat
import uae.unilabs.utils.extension.convertToDisplayFormat
import uae.unilabs.utils.extension.getScrollRatio
import uae.unilabs.utils.extension.showBottomOptions
import uae.unilabs.views.InputView
import uae.unilabs.views.ShadowBlurButton
import uae.unilabs.views.ToolbarIconView
import uae.unilabs.views.dialog.CountriesDialog
import uae.unilabs.views.dialog.DatePickerDialog
import uae.unilabs.views.dialog.OptionsDialog

/**
 * Acts as the contract view for its presenter and also listens to the app bar's scroll offset to
 * fade the header; the listener is added in setupUI and removed in onDestroyView.
 */
class RequestExamJobInfoFragment :
    BaseFragment<RequestExamJobInfoContract.View, RequestExamJobInfoContract.Presenter>(),
    RequestExamJobInfoContract.View, AppBarLayout.OnOffsetChangedListener {

    /**
     * Resolves the presenter through Koin, passing this fragment as the parameter so the presenter
     * can call back into the view.
     */
    override fun createPresenter(): RequestExamJobInfoContract.Presenter {
        val presenter: RequestExamJobInfoPresenter by inject { parametersOf(this) }
        return presenter
    }

    companion object {
        val TAG = "RequestExamJobInfoFragment"

        /**
         * The lowercased option text is compared with these words, so an option label only turns
         * on its dependent group when it reads exactly as one of them, ignoring case.
         */
        private const val MAIN_OCCUPATION_LABORER = "laborer"
        private const val SPECIFIC_OCCUPATION_STUDENT = "student"
        private const val TRAVELLED_LATELY_YES = "yes"

        fun newInstance() = RequestExamJobInfoFragment()
    }

    /**
     * Until updateFormFields supplies the real unit type, validation requires the full
     * drive-through form.
     */
    private var currentUnitType = Constants.UnitType.DRIVE_THROUGH

    /**
     * Stays empty until onCountriesRetrieved runs, so the country dialog opened before that gets
     * an empty list.
     */
    private var countries: List<CountryModel> = listOf()
    var currentTravelledCountry: CountryModel? = null

    var travelStartDate: DateModel? = null
    var travelEndDate: DateModel? = null

    /**
     * These strings hold the option picked in each bottom sheet and stay empty until a choice is
     * made; validation treats empty as unanswered.
     */
    var riskPriorityText: String = ""
    var mainOccupationText: String = ""
    var specificOccupationText: String = ""
    var travelledLatelyText: String = ""
    var liveInLaborCampText: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_request_exam_job_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupUI()
    }

    /**
     * Unhooks the offset listener before the view goes away so later scroll callbacks cannot reach
     * a fragment without a view.
     */
    override fun onDestroyView() {
        requireView().findViewById<AppBarLayout>(R.id.appBarLayout)
            ?.removeOnOffsetChangedListener(this)
        super.onDestroyView()
    }


    /**
     * Fades header parts at different speeds from one scroll ratio; for a ratio of 0.25 the images
     * get alpha 0.75, the top container 0.5, the toolbar title 0.5 and the background 0.75.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, verticalOffset: Int) {
        val offsetRatio = appBarLayout.getScrollRatio(verticalOffset)

        requireView().findViewById<ImageView>(R.id.topImage).alpha = 1 - offsetRatio
        requireView().findViewById<ImageView>(R.id.bottomImage).alpha = 1 - offsetRatio

        requireView().findViewById<LinearLayout>(R.id.topContainer).alpha = 1 - 2 * offsetRatio
        requireView().findViewById<TextView>(R.id.toolbarTitle).alpha = 2 * offsetRatio

        requireView().findViewById<View>(R.id.backgroundView).alpha = 3 * offsetRatio
    }

    /**
     * Stores the unit type the presenter chose and re-runs validation, since both the button text
     * and which fields are required depend on it.
     */
    override fun updateFormFields(unitType: Constants.UnitType) {
        currentUnitType = unitType
        // For EXPO units the staff-only inputs are hidden, because validation for those units
        // checks only job title and company.
        if (currentUnitType == Constants.UnitType.EXPO) requireView().findViewById<Group>(R.id.nonExpoStaffGroup).visibility =
            View.GONE
        changeButtonStatus()
    }

    /**
     * Announces success over RxBus as a notification message and then asks the presenter to leave
     * the flow.
     */
    override fun onExamSuccessfullyRequested() {
        RxBus.publish(
            NotificationMessageEvent(
                NotificationMessageModel(
                    title = R.string.dialog_title_success,
                    message = R.string.dialog_message_request_exam_success,
                    isSuccess = true
                )
            )
        )

        presenter?.sendStepAction(Constants.StepAction.EXIT)
    }

    /**
     * Keeps the list for the travelled-country dialog; the list is passed to the dialog each time
     * it opens.
     */
    override fun onCountriesRetrieved(listOfCountries: List<CountryModel>) {
        this.countries = listOfCountries
    }

    private fun setupUI() {

        // The fixed button is the one shown while the form is invalid, so it starts disabled and
        // is never enabled here; the live button sits in advanceButtonContainer.
        requireView().findViewById<ShadowBlurButton>(R.id.fixedAdvanceButton).isEnabled = false

        requireView().findViewById<AppBarLayout>(R.id.appBarLayout)
            .addOnOffsetChangedListener(this)

        requireView().findViewById<ToolbarIconView>(R.id.backButton).setOnClickListener {
            presenter?.sendStepAction(Constants.StepAction.BACK)
        }

        // Each conditional group's inputs re-run validation on every text change, so filling the
        // last camp, student or travel field can make the button appear.
        setListenerToGroupInputViews(requireView().findViewById(R.id.mainOccupationLaborerGroup))
        setListenerToGroupInputViews(requireView().findViewById(R.id.studentOccupationGroup))
        setListenerToGroupInputViews(requireView().findViewById(R.id.travellerInfoGroup))

        // Job title and company are required for every unit type, so their edits always trigger a
        // recheck.
        requireView().findViewById<InputView>(R.id.jobTitle)
            .setTextChangeActions({ changeButtonStatus() })

        requireView().findViewById<InputView>(R.id.companyName)
            .setTextChangeActions({ changeButtonStatus() })

        // Each picker field works the same way: gaining focus opens the chooser with the current
        // choice, and both selecting and dismissing clear focus so that tapping the field again
        // fires the focus listener and reopens it.
        requireView().findViewById<InputView>(R.id.riskPriority)
            .setOnInputEditTextFocusListener { _, hasFocus ->
                if (hasFocus) {
                    showBottomOptions(
                        context,
                        childFragmentManager,
                        R.array.risk_priority_options,
                        R.string.input_hint_risk_priority,
                        riskPriorityText,
                        onOptionSelected = {
                            riskPriorityText = it
                            requireView().findViewById<InputView>(R.id.riskPriority).text =
                                riskPriorityText
                            requireView().findViewById<InputView>(R.id.riskPriority).clearFocus()
                            changeButtonStatus()
                        },
                        onDismissListener = {
                            requireView().findViewById<InputView>(R.id.riskPriority).clearFocus()
                        })
                }
            }

        // Choosing an option whose text is "laborer" in any case shows the camp and supervisor
        // group; any other choice hides it, and sendExamRequest then sends those fields as null.
        requireView().findViewById<InputView>(R.id.mainOccupation)
            .setOnInputEditTextFocusListener { _, hasFocus ->
                if (hasFocus) {
                    showBottomOptions(
                        context,
                        childFragmentManager,
                        R.array.main_occupation_options,
                        R.string.input_hint_main_occupation,
                        mainOccupationText,
                        onOptionSelected = {
                            mainOccupationText = it
                            requireView().findViewById<Group>(R.id.mainOccupationLaborerGroup)
                                .visibility =
                                if (mainOccupationText.lowercase() == MAIN_OCCUPATION_LABORER) View.VISIBLE else View.GONE
                            requireView().findViewById<InputView>(R.id.mainOccupation).text =
                                mainOccupationText
                            requireView().findViewById<InputView>(R.id.mainOccupation).clearFocus()
                            changeButtonStatus()
                        },
                        onDismissListener = {
                            requireView().findViewById<InputView>(R.id.mainOccupation).clearFocus()
                        })
                }
            }

        // The stored text here is trimmed to its first letter later in sendExamRequest, but
        // validation only needs it to be non-empty.
        requireView().findViewById<InputView>(R.id.liveInLaborCamp)
            .setOnInputEditTextFocusListener { _, hasFocus ->
                if (hasFocus) {
                    showBottomOptions(
                        context,
                        childFragmentManager,
                        R.array.yes_or_no_options,
                        R.string.input_hint_live_in_labor_camp,
                        liveInLaborCampText,
                        onOptionSelected = {
                            liveInLaborCampText = it
                            requireView().findViewById<InputView>(R.id.liveInLaborCamp).text =
                                liveInLaborCampText
                            requireView().findViewById<InputView>(R.id.liveInLaborCamp).clearFocus()
                            changeButtonStatus()
                        },
                        onDismissListener = {
                            requireView().findViewById<InputView>(R.id.liveInLaborCamp).clearFocus()
                        })
                }
            }

        // A choice reading "student" shows the school, grade and learning-mode inputs, which then
        // become required for drive-through units.
        requireView().findViewById<InputView>(R.id.specificOccupation)
            .setOnInputEditTextFocusListener { _, hasFocus ->
                if (hasFocus) {
                    showBottomOptions(
                        context,
                        childFragmentManager,
                        R.array.specific_occupation_options,
                        R.string.input_hint_specific_occupation,
                        specificOccupationText,
                        onOptionSelected = {
                            specificOccupationText = it
                            requireView().findViewById<Group>(R.id.studentOccupationGroup).visibility =
                                if (specificOccupationText.lowercase() == SPECIFIC_OCCUPATION_STUDENT) View.VISIBLE else View.GONE
                            requireView().findViewById<InputView>(R.id.specificOccupation).text =
                                specificOccupationText
                            requireView().findViewById<InputView>(R.id.specificOccupation)
                                .clearFocus()
                            changeButtonStatus()
                        },
                        onDismissListener = {
                            requireView().findViewById<InputView>(R.id.specificOccupation)
                                .clearFocus()
                        })
                }
            }

        // Only a choice reading "yes" shows the country and date inputs; any other answer hides
        // them and sendExamRequest sends null for the country and both dates.
        requireView().findViewById<InputView>(R.id.travelledLately)
            .setOnInputEditTextFocusListener { _, hasFocus ->
                if (hasFocus) {
                    showBottomOptions(
                        context,
                        childFragmentManager,
                        R.array.travelling_options,
                        R.string.input_hint_travelled_lately,
                        travelledLatelyText,
                        onOptionSelected = {
                            travelledLatelyText = it
                            requireView().findViewById<Group>(R.id.travellerInfoGroup).visibility =
                                if (travelledLatelyText.lowercase() == TRAVELLED_LATELY_YES) View.VISIBLE else View.GONE
                            requireView().findViewById<InputView>(R.id.travelledLately).text =
                                travelledLatelyText
                            requireView().findViewById<InputView>(R.id.travelledLately).clearFocus()
                            changeButtonStatus()
                        },
                        onDismissListener = {
                            requireView().findViewById<InputView>(R.id.travelledLately).clearFocus()
                        })
                }
            }

        // The dialog is built with cancellable set to false and with the current country so a
        // previous pick can be shown again.
        requireView().findViewById<InputView>(R.id.travelledCountry)
            .setOnInputEditTextFocusListener { _, hasFocus ->
                if (hasFocus) {
                    CountriesDialog
                        .newInstance(
                            listOfCountries = countries,
                            selectedCountry = currentTravelledCountry,
                            cancellable = false
                        )
                        .setOnCountrySelectedListener { newCountry ->
                            currentTravelledCountry = newCountry
                            // A country without a name fills the field with an empty string rather
                            // than null.
                            requireView().findViewById<InputView>(R.id.travelledCountry).text =
                                newCountry.name.orEmpty()
                            requireView().findViewById<InputView>(R.id.travelledCountry)
                                .clearFocus()
                            changeButtonStatus()
                        }
                        .setOnDismissListener {
                            requireView().findViewById<InputView>(R.id.travelledCountry)
                                .clearFocus()
                        }
                        .show(childFragmentManager)
                }
            }

        // Both travel date pickers keep the confirmed DateModel for the request and show it in
        // display format in the field; the stored model, not the field text, is converted for the
        // API.
        requireView().findViewById<InputView>(R.id.travelledStartDate)
            .setOnInputEditTextFocusListener { _, hasFocus ->
                if (hasFocus) {
                    DatePickerDialog.newInstance(
                        getString(R.string.input_hint_travelled_begin_date),
                        Constants.DatePickerMode.NONE,
                        travelStartDate
                    )
                        .setOnConfirmButtonListener { date ->
                            travelStartDate = date
                            requireView().findViewById<InputView>(R.id.travelledStartDate).text =
                                date.convertToDisplayFormat()
                            requireView().findViewById<InputView>(R.id.travelledStartDate)
                                .clearFocus()
                            changeButtonStatus()
                        }
                        .setOnDismissListener {
                            requireView().findViewById<InputView>(R.id.travelledStartDate)
                                .clearFocus()
                        }
                        .show(childFragmentManager)
                }
            }

        requireView().findViewById<InputView>(R.id.travelledEndDate)
            .setOnInputEditTextFocusListener { _, hasFocus ->
                if (hasFocus) {
                    DatePickerDialog.newInstance(
                        getString(R.string.input_hint_travelled_end_date),
                        Constants.DatePickerMode.NONE,
                        travelEndDate
                    )
                        .setOnConfirmButtonListener { date ->
                            travelEndDate = date
                            requireView().findViewById<InputView>(R.id.travelledEndDate).text =
                                date.convertToDisplayFormat()
                            requireView().findViewById<InputView>(R.id.travelledEndDate)
                                .clearFocus()
                            changeButtonStatus()
                        }
                        .setOnDismissListener {
                            requireView().findViewById<InputView>(R.id.travelledEndDate)
                                .clearFocus()
                        }
                        .show(childFragmentManager)
                }
            }

        // EXPO units skip the confirmation and pass only job title and company to the presenter;
        // other units must confirm scheduling first, and only the positive button calls
        // sendExamRequest.
        requireView().findViewById<ShadowBlurButton>(R.id.advanceButton).setOnClickListener {
            if (currentUnitType == Constants.UnitType.EXPO) {
                presenter?.updateExamInformation(jobTitle = requireView().findViewById<InputView>(R.id.jobTitle).text, companyName = requireView().findViewById<InputView>(R.id.companyName).text)
            } else {
                OptionsDialog.newInstance()
                    .setTitle(getString(R.string.dialog_title_schedule_appointment))
                    .setMessage(getString(R.string.dialog_message_schedule_appointment))
                    .configurePositiveButton(getString(R.string.confirm)) { sendExamRequest() }
                    .configureNegativeButton(getString(R.string.cancel))
                    .show(childFragmentManager)
            }
        }
    }

    /**
     * Builds the request from the stored choices and the current input texts; fields of a hidden
     * group are sent as null rather than with whatever text the inputs still hold.
     */
    fun sendExamRequest() {
        // For example, with main occupation "Engineer" this is false, so the five camp and
        // supervisor values below become null even if they were typed before switching away from
        // "Laborer".
        val isMainOccupationLaborer = mainOccupationText.lowercase() == MAIN_OCCUPATION_LABORER
        val campName =
            getValueForInputView(isMainOccupationLaborer, requireView().findViewById(R.id.campName))
        val campLocation = getValueForInputView(
            isMainOccupationLaborer,
            requireView().findViewById(R.id.campLocation)
        )
        val campZone =
            getValueForInputView(isMainOccupationLaborer, requireView().findViewById(R.id.campZone))
        val supervisorName = getValueForInputView(
            isMainOccupationLaborer,
            requireView().findViewById(R.id.supervisorName)
        )
        val supervisorId =
            getValueForInputView(isMainOccupationLaborer, requireView().findViewById(R.id.supervisorId))

        val isOccupationStudent = specificOccupationText.lowercase() == SPECIFIC_OCCUPATION_STUDENT
        val studentSchool =
            getValueForInputView(isOccupationStudent, requireView().findViewById(R.id.studentSchoolName))
        val studentGrade =
            getValueForInputView(isOccupationStudent, requireView().findViewById(R.id.studentGrade))
        val studentLearningMode = getValueForInputView(
            isOccupationStudent,
            requireView().findViewById(R.id.studentLearningMode)
        )

        val isTravelledLately = travelledLatelyText.lowercase() == TRAVELLED_LATELY_YES
        // The country id may still be null when travel is "yes" and no country was picked.
        val travelledCountryId = if (isTravelledLately) currentTravelledCountry?.id else null
        val travelledStartDate =
            if (isTravelledLately) travelStartDate.convertToApiShortFormat() else null
        val travelledEndDate =
            if (isTravelledLately) travelEndDate.convertToApiShortFormat() else null

        // The ten leading positional values are fixed; this step fills only the job, occupation
        // and travel fields by name.
        presenter?.requestExam(
            ExamBody(
                null, null, null, null, null, "", -1, null, null, "",
                jobTitle = requireView().findViewById<InputView>(R.id.jobTitle).text,
                companyName = requireView().findViewById<InputView>(R.id.companyName).text,
                workAddress = requireView().findViewById<InputView>(R.id.workAddress).text,
                riskPriority = riskPriorityText,
                mainOccupation = mainOccupationText,
                campName = campName,
                campLocation = campLocation,
                campZone = campZone,
                supervisorName = supervisorName,
                supervisorId = supervisorId,
                // Only the first letter of the selected option is sent, and none when no option was
                // chosen (only drive-through units ask)
                liveInLaborCamp = liveInLaborCampText.firstOrNull()?.toString(),
                occupation = specificOccupationText,
                studentSchoolName = studentSchool,
                studentGrade = studentGrade,
                studentLearningMode = studentLearningMode,
                travelledLately = travelledLatelyText,
                travelledCountry = travelledCountryId,
                travelBeginDate = travelledStartDate,
                travelEndDate = travelledEndDate
            )
        )
    }

    /**
     * Runs after every relevant change to set both buttons' text and choose which one is visible;
     * it depends on the view existing, since every lookup goes through requireView.
     */
    fun changeButtonStatus() {
        // EXPO units move to another step, so their button reads next; every other unit type
        // submits from here.
        val buttonText = if (currentUnitType == Constants.UnitType.EXPO) {
            getString(R.string.next)
        } else {
            getString(R.string.request_exam)
        }

        requireView().findViewById<ShadowBlurButton>(R.id.advanceButton).setText(buttonText)
        requireView().findViewById<ShadowBlurButton>(R.id.fixedAdvanceButton).setText(buttonText)

        // Blank checks ignore whitespace, so a job title of only spaces does not count as filled.
        val isFormValid =
            requireView().findViewById<InputView>(R.id.jobTitle).text.isNotBlank() && requireView().findViewById<InputView>(R.id.companyName).text.isNotBlank()

        // Only DRIVE_THROUGH needs the extra fields; every other unit type passes this part, so
        // for EXPO a non-blank job title and company alone make the form valid.
        val areDriveThroughFormsValid =
            if ((currentUnitType == Constants.UnitType.DRIVE_THROUGH)) areDriveThroughFormsValid() else true

        (isFormValid && areDriveThroughFormsValid).let { isValid ->
            if (isValid) {
                // A valid form shows the live button's container and makes the fixed button
                // invisible while keeping its space; an invalid form removes the container and
                // shows the disabled fixed button.
                requireView().findViewById<FrameLayout>(R.id.advanceButtonContainer).visibility =
                    View.VISIBLE
                requireView().findViewById<ShadowBlurButton>(R.id.fixedAdvanceButton).visibility =
                    View.INVISIBLE
            } else {
                requireView().findViewById<FrameLayout>(R.id.advanceButtonContainer).visibility =
                    View.GONE
                requireView().findViewById<ShadowBlurButton>(R.id.fixedAdvanceButton).visibility =
                    View.VISIBLE
            }
        }
    }

    /**
     * Each stored choice must be made and, where the choice opens a group, every input in that
     * group must be non-blank; for example, travel "Yes" with a country and start date but a blank
     * end date returns false.
     */
    private fun areDriveThroughFormsValid(): Boolean {
        val isWorkAddressValid =
            requireView().findViewById<InputView>(R.id.workAddress).text.isNotBlank()

        // Choices are checked with isNotEmpty because they only ever hold a picked option or the
        // initial empty string.
        val isRiskPriorityValid = riskPriorityText.isNotEmpty()

        // An empty main occupation fails; a non-laborer choice passes with no further checks;
        // "laborer" passes only when all camp and supervisor inputs have text.
        val isMainOccupationValid = if (mainOccupationText.isNotEmpty()) {
            if (mainOccupationText.lowercase() == MAIN_OCCUPATION_LABORER) {
                areAllGroupChildViewsWithText(
                    requireView().findViewById(R.id.mainOccupationLaborerGroup)
                )
            } else true
        } else false

        val isLiveInLaborCampValid = liveInLaborCampText.isNotEmpty()

        val isSpecificOccupationValid = if (specificOccupationText.isNotEmpty()) {
            if (specificOccupationText.lowercase() == SPECIFIC_OCCUPATION_STUDENT) {
                areAllGroupChildViewsWithText(requireView().findViewById(R.id.studentOccupationGroup))
            } else {
                true
            }
        } else false

        val isTravelLatelyFormValid = if (travelledLatelyText.isNotEmpty()) {
            if (travelledLatelyText.lowercase() == TRAVELLED_LATELY_YES) {
                areAllGroupChildViewsWithText(requireView().findViewById(R.id.travellerInfoGroup))
            } else {
                true
            }
        } else false

        return (isWorkAddressValid &&
                isRiskPriorityValid &&
                isMainOccupationValid &&
                isLiveInLaborCampValid &&
                isSpecificOccupationValid &&
                isTravelLatelyFormValid)
    }

    /**
     * Every id the group references must be an InputView, because each one is looked up as that
     * type; a group with no referenced ids yields true.
     */
    private fun areAllGroupChildViewsWithText(group: Group): Boolean {
        var allFilled = true
        group.referencedIds.forEach {
            if (requireView().findViewById<InputView>(it).text.isBlank()) {
                allFilled = false
                return@forEach
            }
        }
        return allFilled
    }

    /**
     * Attaches the same recheck to each input referenced by the group, so the group's member list
     * decides which fields revalidate on typing.
     */
    private fun setListenerToGroupInputViews(group: Group) {
        group.referencedIds.forEach {
            requireView().findViewById<InputView>(it)
                .setTextChangeActions({ changeButtonStatus() })
        }
    }

    /**
     * Returns the input's text when its group applies and null otherwise, so sendExamRequest can
     * leave out fields of hidden groups.
     */
    private fun getValueForInputView(textCondition: Boolean, inputView: InputView) =
        when (textCondition) {
            true -> inputView.text
            false -> null
        }
}
