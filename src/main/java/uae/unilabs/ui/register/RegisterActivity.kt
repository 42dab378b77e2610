/*
 * Shows a registration form that collects first name, surname, email, birth date, gender,
 * residence type and one ID number, then writes them into the user received in the launching
 * intent. Every field listener ends in changeContinueButtonVisibility, which swaps the fixed
 * button for the continue container once all checks pass. Birth date and residence are picked
 * through dialogs that write back into selectedBirthDate and residenceOption. completeRegistration
 * starts false and only onRegistrationError sets it; after that, continue calls registerUser
 * instead of opening PinActivity. App bar scrolling fades the header views, and keyboard
 * visibility adjusts scroll padding.
 */
package uae.unilabs.ui.register

import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.view.inputmethod.EditorInfo
import com.google.android.material.appbar.AppBarLayout
import kotlinx.android.synthetic.main.activity_register.*
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import uae.unilabs.R
import uae.unilabs.base.BaseActivity
import uae.unilabs.data.model.DateModel
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.ui.pin.PinActivity
import uae.unilabs.utils.Constants
import uae.unilabs.utils.KeyboardListener
import uae.unilabs.utils.extension.getStatusBarHeight
import uae.unilabs.utils.extension.convertToApiShortFormat
import uae.unilabs.utils.extension.convertToDisplayFormat
import uae.unilabs.utils.extension.getScrollRatio
import uae.unilabs.utils.extension.hideKeyboard
import uae.unilabs.utils.extension.removeWhiteSpacesOfName
import uae.unilabs.views.InputView
import uae.unilabs.views.OptionView
import uae.unilabs.views.dialog.DatePickerDialog
import uae.unilabs.views.dialog.OptionsBottomDialog
import uae.unilabs.views.dialog.OptionsDialog

/**
 * The activity is its own MVP view and its own app bar offset listener; setupUI registers it on
 * appBarLayout and onDestroy removes it.
 */
class RegisterActivity : BaseActivity<RegisterContract.View, RegisterContract.Presenter>(),
    RegisterContract.View,
    AppBarLayout.OnOffsetChangedListener {

    //------------------------------------------------------------------------------------------
    // local variables
    //------------------------------------------------------------------------------------------

    private var completeRegistration = false
    /**
     * Stays null until the residence dialog picks an option. While null, the continue check fails,
     * updateResidenceIdInput leaves the ID input untouched, and continue routes the ID text to
     * emiratesId.
     */
    private var residenceOption: ResidenceOption? = null
    /**
     * Set only by the date picker's confirm callback; it is passed back to the picker as the
     * starting date and converted to the API short format on continue.
     */
    private var selectedBirthDate: DateModel? = null
    /**
     * Filled from EXTRA_USER in onCreate and replaced by onRegistrationError; when it is null, the
     * continue handler's let block skips writing form values.
     */
    private var user: UserModel? = null
    /**
     * Becomes "F" or "M" after a tap on a gender option; the initial empty string keeps the
     * continue button disabled.
     */
    private var selectedGender = ""

    //------------------------------------------------------------------------------------------
    // activity lifecycle
    //------------------------------------------------------------------------------------------

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        user = intent.extras?.getParcelable(EXTRA_USER)
        setupUI()
    }

    override fun onResume() {
        super.onResume()
        // A KeyboardListener is constructed on each resume and forwards every visibility change to
        // onKeyboardVisibilityChanged.
        KeyboardListener(this) { visible ->
            onKeyboardVisibilityChanged(visible)
        }
    }

    override fun onDestroy() {
        appBarLayout.removeOnOffsetChangedListener(this)
        super.onDestroy()
    }

    /**
     * Back only leaves after confirmation: the positive button runs the superclass back handling,
     * and cancel keeps the form open. The header back button routes here as well.
     */
    override fun onBackPressed() {
        OptionsDialog.newInstance()
            .setTitle(getString(R.string.register_exit_title))
            .setMessage(getString(R.string.register_exit_message))
            .configurePositiveButton(getString(R.string.yes)) {
                super.onBackPressed()
            }
            .configureNegativeButton(getString(R.string.cancel))
            .show(supportFragmentManager)
    }

    override fun onOffsetChanged(appBarLayout: AppBarLayout, verticalOffset: Int) {
        // Each view's alpha is a linear function of the ratio. For example, a ratio of 0.3 gives
        // topImage 0.7, titleLabel 0.4, toolbarTitle 0.6 and backgroundView 0.75. titleLabel
        // reaches 0 and toolbarTitle reaches 1 at a ratio of 0.5, and backgroundView reaches 1 at
        // 0.4.
        val scrollRatio = appBarLayout.getScrollRatio(verticalOffset)
        topImage.alpha = 1 - scrollRatio
        titleLabel.alpha = 1 - 2 * scrollRatio
        toolbarTitle.alpha = 2 * scrollRatio
        backgroundView.alpha = 2.5f * scrollRatio
    }

    //------------------------------------------------------------------------------------------
    // MVP BaseContract implementation
    //------------------------------------------------------------------------------------------

    override fun createPresenter(): RegisterContract.Presenter {
        // Koin resolves RegisterPresenter lazily, with this activity as its parameter; reading the
        // delegate on the next line triggers the lookup.
        val presenter: RegisterPresenter by inject { parametersOf(this) }
        return presenter
    }

    override fun handleNoInternetConnectionError() {
        showGenericNetworkErrorMessage()
    }

    override fun handleError(exception: RetrofitException?) {
        // A null exception passes null through to showGenericErrorMessage.
        showGenericErrorMessage(exception?.serverErrorMessage)
    }

    //------------------------------------------------------------------------------------------
    // MVP View implementation
    //------------------------------------------------------------------------------------------

    override fun onRegistrationError(userModel: UserModel) {
        // Keeping the returned model and raising the flag makes the next continue tap send this
        // user to presenter.registerUser instead of starting PinActivity.
        user = userModel
        completeRegistration = true
    }

    override fun onNewSession() {
        finish()
    }

    //------------------------------------------------------------------------------------------
    // private methods
    //------------------------------------------------------------------------------------------

    private fun setupUI() {
        appBarLayout.addOnOffsetChangedListener(this)
        configureInputViews()

        // Both options start inactive, so no gender looks preselected while selectedGender is
        // still empty.
        genderMaleOption.isActivated = false
        genderFemaleOption.isActivated = false
        // Each option's click activates itself and deactivates the other, so at most one is active
        // and selectedGender follows the last tap.
        genderFemaleOption.setOnClickListener {
            genderFemaleOption.isActivated = true
            genderMaleOption.isActivated = false
            selectedGender = "F"
            changeContinueButtonVisibility()
        }
        genderMaleOption.setOnClickListener {
            genderMaleOption.isActivated = true
            genderFemaleOption.isActivated = false
            selectedGender = "M"
            changeContinueButtonVisibility()
        }

        backButton.setOnClickListener {
            logEvent(EVENT_SELECT_CANCEL_REGISTRATION, Constants.Firebase.AnalyticsCategory.AUTHENTICATION)
            onBackPressed()
        }

        // The residence input works only as a picker: on focus the keyboard is hidden and the
        // dialog opens in the completion callback. The dialog's dismiss clears focus so that a
        // later tap refocuses and reopens it.
        inputResidence.setOnInputEditTextFocusListener { _, hasFocus ->
            if (hasFocus) {
                hideKeyboard(inputResidence) {
                    openResidenceSelector()
                }
            }
        }

        continueButton.setOnClickListener {
            // The activated state of the checkbox is both logged as "On"/"Off" and used to decide
            // whether addMarketingAgreement is called.
            val marketingAgreementSelected = marketingCheckbox.isActivated

            logEvent(
                "ReceiveNewsOffers",
                Constants.Firebase.AnalyticsCategory.AUTHENTICATION,
                if (marketingAgreementSelected) "On" else "Off"
            )

            logEvent(EVENT_INSERT_PERSONAL_DATA, Constants.Firebase.AnalyticsCategory.AUTHENTICATION)

            // A single input holds either ID type. With VISITOR it becomes passportNumber and
            // emiratesId is blanked. With any other option, including null, it becomes emiratesId
            // and passportNumber is blanked.
            val inputId = inputResidenceId.text
            user?.let {
                it.name = removeWhiteSpacesOfName(inputFirstName.text)
                it.surname = removeWhiteSpacesOfName(inputSurname.text)
                it.email = inputEmail.text
                it.birthDate = selectedBirthDate.convertToApiShortFormat()
                it.emiratesId =
                    if (residenceOption != ResidenceOption.VISITOR) inputId else ""
                it.passportNumber =
                    if (residenceOption != ResidenceOption.VISITOR) "" else inputId
                it.gender = selectedGender

                if (marketingAgreementSelected) {
                    it.addMarketingAgreement()
                }
            }

            // The form values have already been written into user above, so both branches see the
            // edited model.
            if (completeRegistration) {
                val currentUser = user
                if (currentUser != null) {
                    presenter?.registerUser(currentUser)
                } else {
                    showGenericErrorMessage()
                }
            } else {
                startActivity(PinActivity.getIntent(this, user, Constants.PinMode.REGISTER))
            }
        }

        // The fixed button is disabled here and nothing in this class enables it;
        // changeContinueButtonVisibility only toggles its visibility against
        // continueButtonContainer.
        fixedContinueButton.isEnabled = false
    }

    private fun configureInputViews() {
        // Focusing the birth date input opens the picker; its text is only set from the picker's
        // confirm callback.
        inputBirthDate.setOnInputEditTextFocusListener { _, hasFocus ->
            if (hasFocus) {
                openDatePicker()
            }
        }

        // A blank first name shows the blank-field message, and the button state is re-checked on
        // every change.
        inputFirstName.setTextChangeActions({ text ->
            updateErrorMessage(inputFirstName, text.toString())
            changeContinueButtonVisibility()
        })

        inputSurname.setTextChangeActions({ text ->
            updateErrorMessage(inputSurname, text.toString())
            changeContinueButtonVisibility()
        })

        inputBirthDate.setTextChangeActions({
            changeContinueButtonVisibility()
        })

        inputResidenceId.setTextChangeActions({ text ->
            updateErrorMessage(inputResidenceId, text.toString())
            changeContinueButtonVisibility()
        })

        // Non-blank email text is matched against Patterns.EMAIL_ADDRESS and gets either no
        // message or the invalid-email message. Blank text gets the blank-field message.
        // changeStatus receives true together with either error message and false when the message
        // is cleared.
        inputEmail.setTextChangeActions({ text ->
            when {
                text.toString().isNotBlank() -> {
                    // validate email
                    if (Patterns.EMAIL_ADDRESS.matcher(inputEmail.text).matches()) {
                        inputEmail.setBottomMessage("")
                        inputEmail.changeStatus(false)
                    } else {
                        inputEmail.setBottomMessage(R.string.input_error_message_invalid_email)
                        inputEmail.changeStatus(true)
                    }
                }
                else -> {
                    inputEmail.setBottomMessage(R.string.input_error_message_blank_field)
                    inputEmail.changeStatus(true)
                }
            }
            changeContinueButtonVisibility()
        })

        // Done hides the keyboard. The listener returns true for every action id, so every editor
        // action is reported as handled.
        inputResidenceId.setOnInputEditTextEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                hideKeyboard(inputResidenceId) {}
            }
            true
        }
    }

    /**
     * Setting inputBirthDate.text on confirm fires its text-change action, which re-checks the
     * continue button. Clearing focus on dismiss lets the next focus reopen the picker.
     */
    private fun openDatePicker() {
        DatePickerDialog
            .newInstance(
                getString(R.string.input_hint_birth_day),
                Constants.DatePickerMode.BIRTH_DAY,
                selectedBirthDate
            )
            .setOnConfirmButtonListener { date ->
                selectedBirthDate = date
                inputBirthDate.text = date.convertToDisplayFormat()
            }
            .setOnDismissListener {
                inputBirthDate.clearFocus()
            }
            .show(supportFragmentManager)
    }

    private fun openResidenceSelector() {
        // The three options are built the same way; isSelected marks whichever one matches the
        // current residenceOption.
        val citizenOption = OptionView(this).apply {
            text = getString(R.string.register_residence_option_citizen)
            setTextColor(R.color.color_selector_bottom_option_text_orange)
            isSelected = residenceOption == ResidenceOption.CITIZEN
            hideIcons()
        }
        val residentOption = OptionView(this).apply {
            text = getString(R.string.register_residence_option_resident)
            setTextColor(R.color.color_selector_bottom_option_text_orange)
            isSelected = residenceOption == ResidenceOption.RESIDENT
            hideIcons()
        }
        val visitorOption = OptionView(this).apply {
            text = getString(R.string.register_residence_option_visitor)
            setTextColor(R.color.color_selector_bottom_option_text_orange)
            isSelected = residenceOption == ResidenceOption.VISITOR
            hideIcons()
        }
        // This local flag is captured by the option lambdas and read by the dismiss listener. For
        // example, RESIDENT then VISITOR gives true and clears the ID, picking RESIDENT again
        // gives false and keeps it, and dismissing without a pick leaves it false.
        var newResidenceType = false

        OptionsBottomDialog.newInstance()
            .setTitle(getString(R.string.dialog_title_choose_residence))
            .setOnDismissListener {
                inputResidence.clearFocus()
                updateResidenceIdInput(newResidenceType)
            }
            .setViewsWithActions(
                listOf(
                    citizenOption to {
                        newResidenceType = residenceOption != ResidenceOption.CITIZEN
                        residenceOption = ResidenceOption.CITIZEN
                    },
                    residentOption to {
                        newResidenceType = residenceOption != ResidenceOption.RESIDENT
                        residenceOption = ResidenceOption.RESIDENT
                    },
                    visitorOption to {
                        newResidenceType = residenceOption != ResidenceOption.VISITOR
                        residenceOption = ResidenceOption.VISITOR
                    }
                )
            )
            .show(supportFragmentManager)
    }

    private fun updateResidenceIdInput(newResidenceType: Boolean) {
        // Clearing on a type change keeps an ID typed for the previous residence type from
        // carrying over. The cleared text then fails the blank check in
        // changeContinueButtonVisibility.
        if (newResidenceType) {
            inputResidenceId.text = ""
        }

        // With a selection, the ID input becomes visible and gets the passport hint for VISITOR or
        // the Emirates ID hint otherwise. The residence input then shows the chosen option's
        // label.
        residenceOption?.let {
            inputResidenceId.visibility = View.VISIBLE
            inputResidenceId.changeInputHint(
                getString(
                    when (residenceOption) {
                        ResidenceOption.VISITOR -> R.string.input_hint_passport_number
                        else -> R.string.input_hint_emirates_id
                    }
                )
            )

            inputResidence.text = when (it) {
                ResidenceOption.CITIZEN -> getString(R.string.register_residence_option_citizen)
                ResidenceOption.RESIDENT -> getString(R.string.register_residence_option_resident)
                else -> getString(R.string.register_residence_option_visitor)
            }
        }

        // Runs even when residenceOption is null, so the button state matches whatever the dialog
        // left.
        changeContinueButtonVisibility()
    }

    private fun updateErrorMessage(inputView: InputView, text: String) {
        when {
            text.isNotBlank() -> {
                inputView.setBottomMessage("")
                inputView.changeStatus(false)
            }
            else -> {
                inputView.setBottomMessage(R.string.input_error_message_blank_field)
                inputView.changeStatus(true)
            }
        }
    }

    private fun changeContinueButtonVisibility() {
        // The checks run in order and the first failing one disables the button. The email must
        // match the pattern, not just be non-blank.
        val enableButton = when {
            selectedGender.isEmpty() -> false
            inputFirstName.text.isBlank() -> false
            inputSurname.text.isBlank() -> false
            inputBirthDate.text.isBlank() -> false
            residenceOption == null -> false
            inputResidenceId.text.isBlank() -> false
            !Patterns.EMAIL_ADDRESS.matcher(inputEmail.text).matches() -> false
            else -> true
        }

        when {
            // When enabled, the fixed button becomes INVISIBLE, which keeps its layout space. When
            // disabled, the container is GONE and the fixed button is shown.
            enableButton -> {
                continueButtonContainer.visibility = View.VISIBLE
                fixedContinueButton.visibility = View.INVISIBLE
            }
            else -> {
                continueButtonContainer.visibility = View.GONE
                fixedContinueButton.visibility = View.VISIBLE
            }
        }
    }

    private fun onKeyboardVisibilityChanged(visible: Boolean) {
        if (visible) {
            // calculate keyboard height
            val rect = Rect()
            val activityRoot = window.decorView
            activityRoot.getWindowVisibleDisplayFrame(rect)
            // The keyboard height is the decor height minus the visible frame's bottom minus the
            // status bar height. For example, 2000 − 1200 − 60 gives 740 px of bottom padding.
            val keyboardHeight = activityRoot.height - rect.bottom - getStatusBarHeight()

            scrollView.setPadding(0, 0, 0, keyboardHeight)
            val focusedChild = contentLayout.focusedChild
            if (focusedChild != null) {
                // The scroll target is the top of the sibling that follows the focused child in
                // contentLayout, not the focused child itself.
                val inputIndexInContentLayout =
                    contentLayout.indexOfChild(focusedChild) + 1
                val inputHintTop = contentLayout.getChildAt(inputIndexInContentLayout).top

                // Posting lets the new padding apply before smoothScrollTo runs.
                scrollView.post {
                    scrollView.smoothScrollTo(0, inputHintTop)
                }
            }
        } else {
            // Hiding the keyboard removes the extra padding added while it was visible.
            scrollView.setPadding(0, 0, 0, 0)
        }
    }

    //------------------------------------------------------------------------------------------
    // companion and data types
    //------------------------------------------------------------------------------------------

    companion object {
        /**
         * The same key is written by getIntent and read in onCreate.
         */
        private const val EXTRA_USER = "extra_user"
        private const val SCREEN_NAME = "RegisterFormScreen"

        private const val EVENT_SELECT_CANCEL_REGISTRATION = "SelectCancelRegistration"

        private const val EVENT_INSERT_PERSONAL_DATA = "InsertPersonalData"

        /**
         * Builds the launch intent carrying the user as a parcelable extra, which onCreate reads
         * back.
         */
        fun getIntent(context: Context, user: UserModel) =
            Intent(context, RegisterActivity::class.java).apply {
                putExtra(EXTRA_USER, user)
            }
    }

    /**
     * VISITOR routes the ID text to passportNumber and picks the passport hint; CITIZEN and
     * RESIDENT use the Emirates ID field and hint.
     */
    enum class ResidenceOption {
        CITIZEN,
        RESIDENT,
        VISITOR
    }

    /**
     * Returns the fixed SCREEN_NAME constant declared in the companion.
     */
    override fun setScreenName() = SCREEN_NAME
}
