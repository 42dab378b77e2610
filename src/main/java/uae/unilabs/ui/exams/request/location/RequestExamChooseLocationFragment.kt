/*
 * Runs the exam-request step where the user picks a unit, an exam type and a date, plus either an
 * expo-staff answer or a nationality depending on the unit type. onViewCreated passes the unit
 * stored by newInstance to the presenter, which calls back into displayInformation,
 * onCountriesRetrieved, onUnitInformationUpdated and onExamTypesRetrieved. Each picker writes its
 * choice into a field of the fragment and then calls checkButtonStatus, which shows the advance
 * button once every field needed for the current unit type is set. On advance, REGULAR units
 * submit the request after a confirmation dialog, while other types pass their choices to the
 * presenter's updateExamInformation.
 */
package uae.unilabs.ui.exams.request.location

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.os.bundleOf
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.AppBarLayout.OnOffsetChangedListener
import kotlinx.android.synthetic.main.fragment_request_exam_choose_location.*
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import uae.unilabs.R
import uae.unilabs.base.BaseFragment
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.NotificationMessageEvent
import uae.unilabs.data.model.CountryModel
import uae.unilabs.data.model.DateModel
import uae.unilabs.data.model.DialogItem
import uae.unilabs.data.model.ExamTypeModel
import uae.unilabs.data.model.NotificationMessageModel
import uae.unilabs.data.model.UnitModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.ui.units.UnitsActivity
import uae.unilabs.utils.Constants.DatePickerMode
import uae.unilabs.utils.Constants.StepAction
import uae.unilabs.utils.Constants.UnitSelectionMode
import uae.unilabs.utils.Constants.UnitType
import uae.unilabs.utils.Constants.UnitType.EXPO
import uae.unilabs.utils.Constants.UnitType.REGULAR
import uae.unilabs.utils.extension.convertToApiShortFormat
import uae.unilabs.utils.extension.convertToDisplayFormat
import uae.unilabs.utils.extension.getScrollRatio
import uae.unilabs.utils.extension.showBottomOptions
import uae.unilabs.utils.extension.showChildAtIndex
import uae.unilabs.views.dialog.CountriesDialog
import uae.unilabs.views.dialog.DatePickerDialog
import uae.unilabs.views.dialog.ItemsListDialog
import uae.unilabs.views.dialog.OptionsDialog

class RequestExamChooseLocationFragment :
    BaseFragment<RequestExamChooseLocationContract.View, RequestExamChooseLocationContract.Presenter>(),
    RequestExamChooseLocationContract.View,
    OnOffsetChangedListener {

    /**
     * Holds the text chosen from the yes/no options and stays blank until the user picks one;
     * checkButtonStatus needs it non-blank for EXPO units, and the advance button sends only its
     * first character.
     */
    var isExpoStaff = ""
    var selectedUnit: UnitModel? = null
    var selectedExamType: ExamTypeModel? = null
    var nationalityCountry: CountryModel? = null
    var selectedDate: DateModel? = null

    /**
     * Defaults to REGULAR until onUnitInformationUpdated reports the real type, so the button text
     * and the required fields follow REGULAR rules until then.
     */
    private var currentUnitType = REGULAR
    /**
     * Stays empty until the presenter delivers countries, so opening the nationality picker before
     * that shows an empty list.
     */
    private var countries = emptyList<CountryModel>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        return inflater.inflate(R.layout.fragment_request_exam_choose_location, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The unit may be null when newInstance received none.
        presenter?.loadInformation(arguments?.getParcelable(EXTRA_SELECTED_UNIT))
        setupUI()
    }

    override fun onDestroyView() {
        // Unregisters the listener added in setupUI so the app bar stops changing the alpha of
        // views that belong to a destroyed view.
        appBarLayout?.removeOnOffsetChangedListener(this)
        super.onDestroyView()
    }

    override fun onOffsetChanged(
        appBarLayout: AppBarLayout?,
        verticalOffset: Int,
    ) {
        // Each view fades at its own rate. With a ratio of 0.5, both images get alpha 0.5,
        // topContainer reaches 0, toolbarTitle reaches 1, and backgroundView gets 1.5, because it
        // passes 1 once the ratio is a third.
        val scrollRatio = appBarLayout.getScrollRatio(verticalOffset)
        topImage.alpha = 1 - scrollRatio
        bottomImage.alpha = 1 - scrollRatio
        topContainer.alpha = 1 - (2 * scrollRatio)
        toolbarTitle.alpha = 2 * scrollRatio
        backgroundView.alpha = 3 * scrollRatio
    }

    override fun createPresenter(): RequestExamChooseLocationContract.Presenter {
        // Koin's lazy inject with parametersOf(this) hands this fragment to the presenter as its
        // view; returning the delegate's value resolves it.
        val presenter: RequestExamChooseLocationPresenter by inject { parametersOf(this) }
        return presenter
    }

    override fun showContent() {
        viewFlipper.showChildAtIndex(LOCATION_CONTENT_INDEX)
    }

    override fun showLoading() {
        viewFlipper.showChildAtIndex(LOCATION_LOADING_INDEX)
    }

    /**
     * Falls back to the generic message when the presenter gives none; pressing OK sends EXIT and
     * leaves the flow.
     */
    override fun showGenericErrorMessage(errorMessage: String?) {
        val errorDialog = OptionsDialog
            .newInstance()
            .setTitle(getString(R.string.error_generic_title))
            .setMessage(
                if (errorMessage.isNullOrEmpty()) {
                    getString(R.string.error_generic_message)
                } else {
                    errorMessage
                }
            )
            .configurePositiveButton(getString(android.R.string.ok)) {
                presenter?.sendStepAction(StepAction.EXIT)
            }

        errorDialog.show(childFragmentManager)
    }

    override fun displayInformation(user: UserModel) {
        // Joins the two parts only when both are non-blank. When the name is blank the surname is
        // used, and orEmpty turns a null surname into an empty field.
        examUserName.setText(
            when {
                !user.name.isNullOrBlank() && !user.surname.isNullOrBlank() -> {
                    "${user.name} ${user.surname}"
                }
                !user.name.isNullOrBlank() -> {
                    user.name
                }
                else -> {
                    user.surname
                }
            }.orEmpty()
        )
    }

    override fun onExamTypesRetrieved(examTypes: List<ExamTypeModel>) {
        // Pre-selects the exam type already chosen, so reopening the list shows the current
        // choice.
        ItemsListDialog.newInstance(
            listOfItems = examTypes.map { DialogItem(id = it.id, name = it.name) },
            selectedItemId = selectedExamType?.id.orEmpty()
        )
            .setTitle(getString(R.string.input_hint_exam_type))
            .setOnItemSelectedListener {
                // A null selection clears the exam type, which hides the advance button again
                // through checkButtonStatus.
                selectedExamType = if (it != null) {
                    ExamTypeModel(
                        id = it.id!!,
                        name = it.name!!
                    )
                } else {
                    null
                }

                examType.setText(selectedExamType?.name.orEmpty())
                examType.clearFocus()

                checkButtonStatus()
            }
            .setOnDismissListener {
                examType.clearFocus()
            }
            .show(childFragmentManager)
    }

    override fun onCountriesRetrieved(listOfCountries: List<CountryModel>) {
        countries = listOfCountries
    }

    /**
     * Called when the unit changes. It switches which fields are shown: EXPO asks for staff
     * status, while REGULAR asks for the user's name and nationality instead. Exam types belong to
     * a unit, so another unit clears the chosen one.
     */
    override fun onUnitInformationUpdated(
        unit: UnitModel?,
        unitType: UnitType,
    ) {
        // Compares only ids, so picking the same unit again keeps the chosen exam type, while any
        // other unit clears it because exam types are fetched per unit.
        if (unit?.id != selectedUnit?.id) {
            selectedExamType = null
            examType.setText("")
        }
        selectedUnit = unit
        currentUnitType = unitType

        examLocation.setText(unit?.name.orEmpty())
        examLocation.clearFocus()

        // Type and date are shown for every unit type, but a type that is neither EXPO nor REGULAR
        // shows neither the staff field nor the name and nationality fields.
        examType.isVisible = true
        examDate.isVisible = true
        expoStaff.isVisible = unitType == EXPO
        examUserName.isVisible = unitType == REGULAR
        examUserNationality.isVisible = unitType == REGULAR

        checkButtonStatus()
    }

    override fun onExamSuccessfullyRequested() {
        // Publishes the success message on RxBus for subscribers outside this screen before the
        // step exits.
        RxBus.publish(
            NotificationMessageEvent(
                notificationMessage = NotificationMessageModel(
                    title = R.string.dialog_title_success,
                    message = R.string.dialog_message_request_exam_success,
                    isSuccess = true
                )
            )
        )

        presenter?.sendStepAction(StepAction.EXIT)
    }

    private fun setupUI() {
        // The fixed button is only a disabled placeholder; the clickable advanceButton lives in
        // advanceButtonContainer, which checkButtonStatus reveals.
        fixedAdvanceButton.isEnabled = false

        appBarLayout.addOnOffsetChangedListener(this)

        backButton.setOnClickListener {
            presenter?.sendStepAction(StepAction.EXIT)
        }

        // Fetches exam types every time the field gains focus, but only once a unit is set;
        // without a unit, focusing the field does nothing.
        examType.setOnInputEditTextFocusListener { _, hasFocus ->
            selectedUnit?.let { unit ->
                if (hasFocus) {
                    presenter?.getExamTypes(unit.id)
                }
            }
        }

        expoStaff.setOnInputEditTextFocusListener { _, hasFocus ->
            if (hasFocus) {
                context.showBottomOptions(
                    fragmentManager = childFragmentManager,
                    optionsStringsArrayRes = R.array.yes_or_no_options,
                    dialogTitleResId = R.string.input_hint_is_expo_staff,
                    selectedString = isExpoStaff,
                    onStringSelected = {
                        isExpoStaff = it

                        expoStaff.setText(isExpoStaff)
                        expoStaff.clearFocus()

                        checkButtonStatus()
                    },
                    onDismiss = {
                        expoStaff.clearFocus()
                    }
                )
            }
        }

        // Pickers open on focus and clear focus when they close, so the next tap can focus the
        // field again and reopen the dialog.
        examDate.setOnInputEditTextFocusListener { _, hasFocus ->
            if (hasFocus) {
                openDatePicker()
            }
        }

        examUserNationality.setOnInputEditTextFocusListener { _, hasFocus ->
            if (hasFocus) {
                // Opens the country list in nationality mode without a search box, and marks the
                // current nationality as selected.
                CountriesDialog
                    .newInstance(
                        listOfCountries = countries,
                        selectedCountry = nationalityCountry,
                        displayNationality = true,
                        displaySearchView = false,
                    )
                    .setOnCountrySelectedListener {
                        nationalityCountry = it

                        examUserNationality.setText(nationalityCountry?.nationality.orEmpty())
                        examUserNationality.clearFocus()

                        checkButtonStatus()
                    }
                    .setOnDismissListener {
                        examUserNationality.clearFocus()
                    }
                    .show(childFragmentManager)
            }
        }

        examLocation.setOnInputEditTextFocusListener { _, hasFocus ->
            if (hasFocus) {
                // Opens unit selection in a separate activity in EXAM mode; nothing here reads a
                // result from it.
                startActivity(
                    UnitsActivity.getIntent(
                        context = requireContext(),
                        mode = UnitSelectionMode.EXAM
                    )
                )
                // Posting the clearFocus lets the current focus change finish first, so the field
                // can regain focus on the next tap and reopen unit selection.
                examLocation.post { examLocation.clearFocus() }
            }
        }

        advanceButton.setOnClickListener {
            // The !! calls depend on checkButtonStatus showing this button only after the exam
            // type, the date and, for REGULAR units, the nationality are set.
            if (currentUnitType == REGULAR) {
                OptionsDialog
                    .newInstance()
                    .setTitle(getString(R.string.dialog_title_schedule_appointment))
                    .setMessage(getString(R.string.dialog_message_schedule_appointment))
                    .configurePositiveButton(getString(R.string.confirm)) {
                        presenter?.requestExam(
                            selectedUnit!!.id,
                            selectedExamType!!.id,
                            nationalityCountry!!.id.orEmpty(),
                            selectedDate.convertToApiShortFormat()
                        )
                    }
                    .configureNegativeButton(getString(R.string.cancel))
                    .show(childFragmentManager)
            } else {
                // For EXPO only the first character of the answer is sent, so an answer "Yes"
                // would become "Y"; other non-REGULAR types send null.
                val expoStaffAnswer = if (currentUnitType == EXPO) isExpoStaff.first().toString() else null
                presenter?.updateExamInformation(
                    currentUnitType,
                    selectedUnit!!.id,
                    selectedExamType!!.id,
                    selectedDate.convertToApiShortFormat(),
                    expoStaffAnswer
                )
            }
        }

        // A new click listener replaces the earlier one, so the back button sends BACK.
        backButton.setOnClickListener {
            presenter?.sendStepAction(StepAction.BACK)
        }
    }

    /**
     * Opens prefilled with the current date. Confirming stores the picked date, shows it in
     * display format and rechecks the button state.
     */
    private fun openDatePicker() {
        DatePickerDialog
            .newInstance(
                title = getString(R.string.input_hint_schedule_exam),
                datePickerMode = DatePickerMode.SCHEDULE_EXAM,
                selectedDate = selectedDate,
            )
            .setOnConfirmButtonListener {
                selectedDate = it
                examDate.setText(it.convertToDisplayFormat())
                examDate.clearFocus()
                checkButtonStatus()
            }
            .setOnDismissListener {
                examDate.clearFocus()
            }
            .show(childFragmentManager)
    }

    fun checkButtonStatus() {
        // REGULAR units submit straight from this step, so they get "request exam" text; other
        // types go on to a further step and get "next".
        val nextText = if (currentUnitType == REGULAR) {
            R.string.request_exam
        } else {
            R.string.next
        }.let { getString(it) }

        advanceButton.setText(nextText)
        fixedAdvanceButton.setText(nextText)

        // The type and date are always required. REGULAR also needs a nationality and EXPO a
        // non-blank staff answer, while any other type needs nothing more. For example, an EXPO
        // unit with a type and a date but no staff answer stays incomplete.
        val allFieldsCompleted = selectedExamType != null && selectedDate != null && when {
            currentUnitType == REGULAR -> nationalityCountry != null
            currentUnitType == EXPO -> isExpoStaff.isNotBlank()
            else -> true
        }

        // Swaps which button shows. isInvisible hides the placeholder but keeps its space in the
        // layout.
        if (allFieldsCompleted) {
            advanceButtonContainer.isVisible = true
            fixedAdvanceButton.isInvisible = true
        } else {
            advanceButtonContainer.isVisible = false
            fixedAdvanceButton.isVisible = true
        }
    }

    companion object {
        /**
         * Indices of the viewFlipper's children that showContent and showLoading switch between.
         */
        private const val LOCATION_CONTENT_INDEX = 0
        private const val LOCATION_LOADING_INDEX = 1

        /**
         * Stores the unit, which may be null, in the arguments so onViewCreated can read it back.
         */
        fun newInstance(selectedUnit: UnitModel?) =
            RequestExamChooseLocationFragment().apply {
                arguments = bundleOf(EXTRA_SELECTED_UNIT to selectedUnit)
            }

        private const val EXTRA_SELECTED_UNIT = "extra_selected_unit"

        val TAG: String = "RequestExamChooseLocationFragment"
    }
}
