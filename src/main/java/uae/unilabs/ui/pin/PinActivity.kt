/*
 * Collects a PIN from a custom keypad and acts on it according to the PinMode in the launch
 * intent: logging in, registering with a confirmed PIN, recovering or refreshing with a token, or
 * unlocking the app. onCreate reads the user, the mode and a token, then setupUI configures the
 * views for that mode and wires input. A TextWatcher on pinView passes each complete PIN to the
 * mode's handler, which calls the presenter, and the presenter answers through the View callbacks
 * such as onUserInfoRetrieved, onUserSuccessfullyRegistered or handleError. The fields currentPin
 * and repeatPin hold the enter-then-confirm state that the input handlers and back navigation
 * share. An unlock, by matching PIN or by biometric success, publishes LockScreenEvent(false) on
 * RxBus and finishes.
 */
package uae.unilabs.ui.pin

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View

import androidx.annotation.StringRes
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricPrompt.PromptInfo
import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions

import kotlinx.android.synthetic.main.activity_pin.*

import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf

import uae.unilabs.R
import uae.unilabs.base.BaseActivity
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.LockScreenEvent
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.utils.Constants.Firebase.AnalyticsCategory
import uae.unilabs.utils.Constants.PinMode
import uae.unilabs.utils.Constants.Values.DEFAULT_PIN_LENGTH
import uae.unilabs.utils.extension.showChildAtIndex
import uae.unilabs.views.dialog.OptionsDialog

/**
 * This activity serves as pin confirmation
 * or set up by the user. It handles the login/register functionality
 * and also unlocks the app.
 */

class PinActivity : BaseActivity<PinContract.View, PinContract.Presenter>(), PinContract.View {

    /**
     * Indexes passed to showChildAtIndex on topContainer and middleContainer to pick which child
     * content is shown.
     */
    companion object {
        private const val TOP_CONTAINER_REGISTER_CONTENT_INDEX = 0
        private const val TOP_CONTAINER_AUTH_CONTENT_INDEX = 1
        private const val MIDDLE_CONTAINER_AUTH_PIN_CONTENT_INDEX = 0
        private const val MIDDLE_CONTAINER_AUTH_BIOMETRIC_CONTENT_INDEX = 1
        /**
         * Extra keys written by getIntent and read back in onCreate.
         */
        private const val EXTRA_USER = "extra_user"
        private const val EXTRA_PIN_MODE = "extra_pin_mode"
        private const val SCREEN_NAME = "PinScreen"

        // Actions
        private const val EVENT_PIN_DEFINITION = "PinDefinition"
        private const val EVENT_RECOVER_PIN = "RecoverPin"
        private const val EVENT_PIN_RECOVERED = "PinRecovered"
        private const val EVENT_ACTIVATE_BIO_AUTH = "ActivateBioAuth"

        /**
         * Mode defaults to UNLOCK, which is also the value onCreate falls back to when the extra
         * is absent.
         */
        fun getIntent(
                context: Context,
                user: UserModel?,
                mode: PinMode = PinMode.UNLOCK
        ): Intent {
            val intent = Intent(context, PinActivity::class.java)
            intent.putExtra(EXTRA_USER, user)
            intent.putExtra(EXTRA_PIN_MODE, mode)
            return intent
        }
    }

    /**
     * Comes from the intent; in UNLOCK it is replaced by onUserInfoRetrieved, and in RECOVER and
     * REFRESH by a new UserModel that carries only the entered pin.
     */
    private var user: UserModel? = null

    private var pinMode = PinMode.UNLOCK

    /**
     * In REGISTER and RECOVER this holds the first entry awaiting confirmation; in UNLOCK it holds
     * the logged user's stored pin that each entry is compared with.
     */
    private var currentPin: String = ""

    /**
     * Last path segment of the intent's data URI, or empty when there is no data; sent to
     * recoverPin and refreshToken.
     */
    private var token = ""

    /**
     * Title for the first entry; setupUI may replace it per mode before screenTitle is first set,
     * and onBackPressed and handleWrongPinRepetition restore it.
     */
    @StringRes
    private var insertPinRes = R.string.pin_title

    /**
     * Title for the confirmation step, overridden only in RECOVER.
     */
    @StringRes
    private var repeatPinRes = R.string.pin_title_repeat

    // Biometric Auth Properties
    private var biometricLoginEnabled = false

    /**
     * Created only in onBiometricAuthEnabled, so until then showBiometricAuth just switches the
     * view without opening a prompt.
     */
    private var biometricPrompt: BiometricPrompt? = null

    /**
     * Set in setupUI from BIOMETRIC_WEAK availability; in UNLOCK it decides whether to ask the
     * presenter about biometric login, in REGISTER whether to offer it after the PIN is confirmed.
     */
    private var isBiometricDefinedOnPhone: Boolean = false

    private var promptInfo: PromptInfo? = null

    /**
     * Controls the state of the create pin flow
     */
    private var repeatPin: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)

        // The fields are read before setupUI because setupUI branches on pinMode and its listeners
        // use user.
        user = intent.extras?.getParcelable(EXTRA_USER)
        // The as? cast makes a missing or non-PinMode extra fall back to UNLOCK.
        pinMode = intent?.getSerializableExtra(EXTRA_PIN_MODE) as? PinMode ?: PinMode.UNLOCK
        token = intent.data?.pathSegments?.last() ?: ""

        setupUI()
    }

    /**
     * In UNLOCK back is ignored entirely, so the lock screen stays up; in other modes during the
     * confirmation step back returns to the first entry instead of leaving. backButton also routes
     * here.
     */
    override fun onBackPressed() {
        if (pinMode != PinMode.UNLOCK) {
            if (repeatPin) {
                repeatPin = false
                currentPin = ""
                pinView.clearText()
                screenTitle.setText(insertPinRes)
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun createPresenter(): PinContract.Presenter {
        // The presenter comes from Koin with this activity passed as its view parameter.
        val presenter: PinPresenter by inject { parametersOf(this) }
        return presenter
    }

    /**
     * repeatPin is not reset, so in REGISTER or RECOVER the next full entry is still compared with
     * the first one.
     */
    override fun handleNoInternetConnectionError() {
        logEventOnPinDefinitionError()
        showGenericNetworkErrorMessage()
        pinView.clearText()
    }

    override fun handleError(exception: RetrofitException?) {
        // Communicate the error to the user
        logEventOnPinDefinitionError()
        pinView.clearText()
        showGenericErrorMessage(exception?.serverErrorMessage)
    }

    /**
     * Called by the presenter after checkIfBiometricAuthIsEnabled; hardware availability is
     * checked again, and if it fails the presenter's stored values are reset and the keypad is
     * shown with the fingerprint key hidden. isMainMethod decides whether the prompt opens at once
     * or the keypad is shown first.
     */
    override fun onBiometricAuthEnabled(isMainMethod: Boolean) {
        val biometricManager = BiometricManager.from(this)
        biometricLoginEnabled = biometricManager.canAuthenticate(Authenticators.BIOMETRIC_WEAK) ==
                BiometricManager.BIOMETRIC_SUCCESS

        if (!biometricLoginEnabled) {
            presenter?.resetBiometricAuthValues()
            onBiometricAuthNotEnabled()
            return
        }

        biometricPrompt = BiometricPrompt(
                this,
                ContextCompat.getMainExecutor(this),
                object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationError(
                            errorCode: Int,
                            errString: CharSequence
                    ) {
                        super.onAuthenticationError(errorCode, errString)
                        // The negative button carries the pin_switch_auth text, so this code means
                        // the user chose the PIN; other errors leave the biometric view in place,
                        // where fingerprintAuth and switchToPinAuth let them retry or switch.
                        if (errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
                            // This could be when the user taps the switch to pin auth button
                            showKeyboard()
                        }
                    }

                    override fun onAuthenticationSucceeded(
                            result: BiometricPrompt.AuthenticationResult
                    ) {
                        super.onAuthenticationSucceeded(result)
                        // Biometric success takes the same path as a correct PIN.
                        handleAppSuccessfullyUnlocked()
                    }
                }
        )

        // With confirmation not required, passive biometrics complete without an extra tap; the
        // negative button text is required by the library when device credentials are not allowed.
        promptInfo = PromptInfo.Builder()
                .setTitle(getString(R.string.pin_biometric_auth_title))
                .setSubtitle(getString(R.string.pin_biometric_auth_subtitle))
                .setNegativeButtonText(getString(R.string.pin_switch_auth))
                .setConfirmationRequired(false)
                .build()

        if (isMainMethod) {
            showBiometricAuth()
        } else {
            showKeyboard()
        }
    }

    override fun onBiometricAuthNotEnabled() {
        keyboardView.hideFingerprintKey()
        showKeyboard()
    }

    /**
     * In UNLOCK, pressing OK publishes LockScreenEvent(false) and closes, the same as a successful
     * unlock; in other modes the activity stays open.
     */
    override fun onRecoveryEmailSuccessfullyRequested(email: String) {
        logEvent(EVENT_PIN_RECOVERED, AnalyticsCategory.AUTHENTICATION)
        // Show message, and finish activity if that's the mode
        OptionsDialog.newInstance()
                .setTitle(getString(R.string.recover_pin_title))
                .setMessage(getString(R.string.recover_pin_message, email))
                .configurePositiveButton(getString(android.R.string.ok)) {
                    if (pinMode == PinMode.UNLOCK) {
                        RxBus.publish(LockScreenEvent(false))
                        finish()
                    }
                }
                .show(supportFragmentManager)
    }

    /**
     * Answer to getUserInfo in UNLOCK. The user's stored pin goes into currentPin for local
     * comparison, initials and greeting are shown, or both views are hidden when the full name is
     * empty; a null user closes the activity.
     */
    override fun onUserInfoRetrieved(loggedUser: UserModel?) {
        if (loggedUser != null) {
            user = loggedUser
            val usersFullName = loggedUser.getFirstAndLastName()
            currentPin = user?.pin ?: ""

            if (usersFullName.isNotEmpty()) {
                name.text = user?.getNameInitials()
                greetingMessage.text = getString(R.string.greeting, user?.getFirstName())
            } else {
                name.visibility = View.GONE
                greetingMessage.visibility = View.GONE
            }

            topContainer.showChildAtIndex(TOP_CONTAINER_AUTH_CONTENT_INDEX)
        } else {
            finish()
        }
    }

    /**
     * The PIN-definition success event is logged here only in RECOVER mode.
     */
    override fun onUserSuccessfullyLoggedIn() {
        if (pinMode == PinMode.RECOVER) {
            logEvent(EVENT_PIN_DEFINITION, AnalyticsCategory.AUTHENTICATION, "Success")
        }
        finish()
    }

    /**
     * Registration success closes the activity after logging the event.
     */
    override fun onUserSuccessfullyRegistered() {
        logEvent(EVENT_PIN_DEFINITION, AnalyticsCategory.AUTHENTICATION, "Success")
        finish()
    }

    /**
     * Shows the converted bitmap cropped to a circle in profilePicture.
     */
    override fun onPhotoSuccessfullyConverted(image: Bitmap) {
        Glide.with(this)
                .load(image)
                .apply(RequestOptions().circleCrop())
                .into(profilePicture)
    }

    /**
     * Closes without showing a message.
     */
    override fun onErrorRegistering() {
        finish()
    }

    private fun setupUI() {
        // Pre check based on modes
        val biometricManager = BiometricManager.from(this)
        isBiometricDefinedOnPhone = biometricManager.canAuthenticate(Authenticators.BIOMETRIC_WEAK) ==
                BiometricManager.BIOMETRIC_SUCCESS

        when (pinMode) {
            PinMode.LOGIN -> {
                insertPinRes = R.string.pin_title_login
                message.setText(R.string.pin_message_login)
                keyboardView.hideFingerprintKey()
                // Requests a recovery email with the user's mobile, or an empty string when user
                // is null, plus the user's code.
                forgotPin.setOnClickListener {
                    logEvent(EVENT_RECOVER_PIN, AnalyticsCategory.AUTHENTICATION)
                    presenter?.requestPinRecoveryEmail(user?.mobile ?: "", user?.code)
                }
            }
            // REGISTER keeps the default titles and hides recovery and biometric entry points.
            PinMode.REGISTER -> {
                keyboardView.hideFingerprintKey()
                forgotPin.visibility = View.GONE
            }
            PinMode.RECOVER -> {
                insertPinRes = R.string.pin_title_recover
                repeatPinRes = R.string.pin_title_recover_repeat
                forgotPin.visibility = View.GONE
                keyboardView.hideFingerprintKey()
                backButton.visibility = View.GONE
                closeButton.visibility = View.VISIBLE
            }
            PinMode.UNLOCK -> {
                // Unlike LOGIN, UNLOCK asks for confirmation first and sends a null code.
                forgotPin.setOnClickListener {
                    OptionsDialog.newInstance()
                            .setTitle(getString(R.string.dialog_title_warning))
                            .setMessage(getString(R.string.dialog_message_recover_pin_confirmation))
                            .configurePositiveButton(getString(R.string.yes)) {
                                logEvent(EVENT_RECOVER_PIN, AnalyticsCategory.AUTHENTICATION)
                                presenter?.requestPinRecoveryEmail(user?.mobile ?: "", null)
                            }
                            .configureNegativeButton(getString(R.string.cancel))
                            .show(supportFragmentManager)
                }

                keyboardView.setOnFingerprintClickedListener {
                    showBiometricAuth()
                }

                fingerprintAuth.setOnClickListener {
                    showBiometricAuth()
                }

                switchToPinAuth.setOnClickListener {
                    showKeyboard()
                }

                // User info is requested first; its answer fills currentPin, without which no
                // typed PIN can match.
                presenter?.getUserInfo()

                // Phones without usable biometrics skip the presenter and go straight to the
                // keypad with the fingerprint key hidden.
                if (isBiometricDefinedOnPhone) {
                    presenter?.checkIfBiometricAuthIsEnabled()
                } else {
                    onBiometricAuthNotEnabled()
                }
            }
            PinMode.REFRESH -> {
                insertPinRes = R.string.pin_title_login
                message.setText(R.string.pin_message_login)
                keyboardView.hideFingerprintKey()
                forgotPin.visibility = View.GONE
            }
        }

        // Set after the when so the per-mode title override is applied.
        screenTitle.setText(insertPinRes)

        backButton.setOnClickListener {
            onBackPressed()
        }

        closeButton.setOnClickListener {
            finish()
        }

        configureInput()
    }

    /**
     * The confirmed PIN is copied into user before registerUser; nothing is registered when user
     * is null.
     */
    private fun changeBiometricStatusAndRegister(enable: Boolean) {
        presenter?.changeBiometricAuthOnApp(enable)
        user?.pin = currentPin
        user?.let {
            presenter?.registerUser(it)
        }
    }

    /**
     * Two-step entry: for example, typing 1234 stores it, clears the field, shows repeatPinRes and
     * sets repeatPin; typing 1234 again proceeds to registration, while 1243 goes to
     * handleWrongPinRepetition and back to step one.
     */
    private fun handleInputOnRegistration() {
        if (repeatPin) {
            if (currentPin == pinView.text.toString()) {
                if (isBiometricDefinedOnPhone) {
                    OptionsDialog.newInstance()
                            .setTitle(getString(R.string.pin_biometric_auth_dialog_title))
                            .setMessage(getString(R.string.pin_biometric_auth_dialog_message))
                            .configurePositiveButton(getString(R.string.yes)) {
                                logEvent(EVENT_ACTIVATE_BIO_AUTH, AnalyticsCategory.AUTHENTICATION)
                                changeBiometricStatusAndRegister(true)
                            }
                            .configureNegativeButton(getString(R.string.no)) {
                                changeBiometricStatusAndRegister(false)
                            }
                            .show(supportFragmentManager)
                    // Returning here leaves registration to the dialog's yes or no button.
                    return
                }

                changeBiometricStatusAndRegister(false)
            } else {
                handleWrongPinRepetition()
            }
        } else {
            currentPin = pinView.text.toString()
            pinView.clearText()
            screenTitle.setText(repeatPinRes)
            repeatPin = true
        }
    }

    /**
     * Same two-step flow as registration, but the confirmed PIN goes into a new UserModel sent
     * with the token.
     */
    private fun handleInputOnPinRecovery() {
        if (repeatPin) {
            if (currentPin == pinView.text.toString()) {
                user = UserModel().apply {
                    pin = currentPin
                }
                presenter?.recoverPin(token, user!!)
            } else {
                handleWrongPinRepetition()
            }
        } else {
            currentPin = pinView.text.toString()
            pinView.clearText()
            screenTitle.setText(repeatPinRes)
            repeatPin = true
        }
    }

    private fun configureInput() {
        // Each keypad key appends one character to pinView's current text.
        keyboardView.setOnKeyClickedListener { key ->
            pinView.setText(String.format("%s%s", pinView.text.toString(), key))
        }

        keyboardView.setOnDeleteClickedListener {
            // Deletion is sent as a KEYCODE_DEL key-down event so pinView removes the character
            // itself.
            pinView.dispatchKeyEvent(KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0))
        }

        pinView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Only an entry of exactly DEFAULT_PIN_LENGTH characters is acted on, so each full
                // PIN triggers one action; deleting a digit and typing again triggers another.
                if (s.toString().length == DEFAULT_PIN_LENGTH) {
                    when (pinMode) {
                        PinMode.LOGIN -> {
                            // The entered PIN is set on the intent's user before login; with a
                            // null user nothing is sent.
                            user?.pin = pinView.text.toString()
                            user?.let {
                                presenter?.loginUser(it)
                            }
                        }
                        PinMode.REGISTER -> handleInputOnRegistration()
                        PinMode.RECOVER -> handleInputOnPinRecovery()
                        PinMode.UNLOCK -> {
                            // Compared locally with the pin loaded in onUserInfoRetrieved; a
                            // mismatch only plays the error animation.
                            if (s.toString() == currentPin) {
                                handleAppSuccessfullyUnlocked()
                            } else {
                                pinView.animateOnError()
                            }
                        }
                        PinMode.REFRESH -> {
                            // REFRESH, like RECOVER, sends a new UserModel holding only the pin,
                            // together with the token.
                            user = UserModel().apply {
                                pin = pinView.text.toString()
                            }
                            presenter?.refreshToken(token, user!!)
                        }
                    }
                }
            }

            override fun beforeTextChanged(
                text: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
                // No implementation needed
            }

            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // No implementation needed
            }
        })
    }

    private fun showKeyboard() {
        // Swaps the middle container to the keypad without closing any open prompt.
        middleContainer.showChildAtIndex(MIDDLE_CONTAINER_AUTH_PIN_CONTENT_INDEX)
    }

    private fun showBiometricAuth() {
        // The prompt opens only if onBiometricAuthEnabled has built promptInfo and
        // biometricPrompt.
        middleContainer.showChildAtIndex(MIDDLE_CONTAINER_AUTH_BIOMETRIC_CONTENT_INDEX)
        promptInfo?.let {
            biometricPrompt?.authenticate(it)
        }
    }

    /**
     * Resets the two-step state to the first entry and tells the user the two PINs did not match.
     */
    private fun handleWrongPinRepetition() {
        repeatPin = false
        currentPin = ""
        pinView.animateOnError()
        pinView.clearText()
        screenTitle.setText(insertPinRes)
        OptionsDialog.newInstance()
                .setTitle(getString(R.string.dialog_title_warning))
                .setMessage(getString(R.string.error_pins_not_matching))
                .configurePositiveButton(getString(R.string.try_again))
                .show(supportFragmentManager)
    }

    private fun handleAppSuccessfullyUnlocked() {
        // Subscribers receive LockScreenEvent(false) before the activity closes.
        RxBus.publish(LockScreenEvent(false))
        finish()
    }

    private fun logEventOnPinDefinitionError() {
        // Failures are counted as PIN-definition errors only in the modes that define a new PIN.
        if (pinMode == PinMode.RECOVER || pinMode == PinMode.REGISTER) {
            logEvent(EVENT_PIN_DEFINITION, AnalyticsCategory.AUTHENTICATION, "Error")
        }
    }

    override fun setScreenName() = SCREEN_NAME
}
