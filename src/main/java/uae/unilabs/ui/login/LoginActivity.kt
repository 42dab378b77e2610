/*
 * Runs the phone-number login screen: the user picks a dialling prefix from a country dialog,
 * types a number, and taps enter to have the presenter request an OTP code. On success it opens
 * the OTP screen with the prefix and number. The presenter supplies the country list through
 * onCountriesRetrieved, which also preselects a country from the SIM or network ISO code. Enter
 * stays enabled only while prefix plus number parse as a valid international number. Two
 * constraint sets, captured once the layout is inflated, are swapped as the keyboard shows and
 * hides.
 */
package uae.unilabs.ui.login

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View
import androidx.constraintlayout.widget.ConstraintSet
import io.michaelrocks.libphonenumber.android.NumberParseException
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import kotlinx.android.synthetic.main.activity_login.*
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import uae.unilabs.R
import uae.unilabs.base.BaseActivity
import uae.unilabs.data.model.CountryModel
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.ui.login.otp.OtpCodeActivity
import uae.unilabs.utils.Constants.Firebase.AnalyticsCategory
import uae.unilabs.utils.KeyboardListener
import uae.unilabs.utils.extension.applyConstraintSet
import uae.unilabs.utils.extension.hideKeyboard
import uae.unilabs.utils.extension.makeLinks
import uae.unilabs.utils.extension.moveTopImage
import uae.unilabs.utils.extension.openUrl
import uae.unilabs.views.dialog.CountriesDialog

class LoginActivity : BaseActivity<LoginContract.View, LoginContract.Presenter>(),
    LoginContract.View {
    companion object {
        private const val ANNOTATION_KEY_LOGIN_TERMS = "annotation_key_login_terms"
        private const val ANNOTATION_KEY_LOGIN_PRIVACY_POLICY = "annotation_key_login_privacy_policy"

        private const val IMAGE_TOP_ANIMATION_DURATION = 650L

        // region - Analytics
        private const val SCREEN_NAME = "LoginScreen"
        private const val EVENT_CLOSE_AUTH_SCREEN = "CloseAuthScreen"
        private const val EVENT_REQUEST_OTP_CODE = "RequestOTPCode"
        private const val EVENT_SELECT_COUNTRY_CODE = "SelectCountryCode"
        // endregion
        fun getIntent(context: Context): Intent {
            return Intent(context, LoginActivity::class.java)
        }
    }

    /**
     * Lazy because it needs the activity as context and is first used when a field's text changes.
     */
    private val phoneNumberUtil by lazy {
        PhoneNumberUtil.createInstance(this)
    }

    /**
     * Stays empty until the presenter delivers countries, so a dialog opened earlier gets an empty
     * list.
     */
    private var countries = emptyList<CountryModel>()
    private var selectedCountry: CountryModel? = null

    /**
     * Both sets are built in setupUI: this one is the layout as inflated, the other pins the title
     * to the top and hides the logo.
     */
    private var originalConstraints: ConstraintSet? = null
    private var inputConstraints: ConstraintSet? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        setupUI()
    }

    override fun onResume() {
        super.onResume()

        KeyboardListener(this) {
            onKeyboardVisibilityChanged(it)
        }
    }

    override fun createPresenter(): LoginContract.Presenter {
        // Resolved through Koin, passing this activity as the injection parameter.
        val presenter: LoginPresenter by inject {
            parametersOf(this@LoginActivity)
        }
        return presenter
    }

    override fun handleNoInternetConnectionError() {
        enterButton.changeLoadingStatus(false)
        showGenericNetworkErrorMessage()
    }

    override fun handleError(
        exception: RetrofitException?
    ) {
        enterButton.changeLoadingStatus(false)
        showGenericErrorMessage(exception?.getServerErrorMessage())
    }

    /**
     * Every error path ends here or calls changeLoadingStatus(false) itself, so the enter button
     * never keeps loading after a failure.
     */
    override fun showGenericErrorMessage(errorMessage: String?) {
        enterButton.changeLoadingStatus(false)
        super.showGenericErrorMessage(errorMessage)
    }

    override fun onCodeSuccessfullyRequested() {
        logEvent(EVENT_REQUEST_OTP_CODE, AnalyticsCategory.AUTHENTICATION)

        enterButton.changeLoadingStatus(false)

        // Prefix and number go to the next screen as separate values, while requestOtpCode
        // received them joined.
        startActivity(
            OtpCodeActivity.getIntent(
                this,
                phonePrefix.text,
                phone.text
            )
        )
    }

    override fun onCountriesRetrieved(listOfCountries: List<CountryModel>) {
        countries = listOfCountries

        // Must run before setPrefixText, which reads the selectedCountry this call sets.
        getDefaultCountry()
        setPrefixText()
    }

    override fun onNewSession() {
        finish()
    }

    private fun setupUI() {
        // Show terms and conditions label with links
        termsPrivacy.makeLinks(
            R.string.login_terms_privacy_text,
            R.color.red,
            Pair(ANNOTATION_KEY_LOGIN_TERMS, View.OnClickListener {
                logEvent("OpenTermsAndConditions", AnalyticsCategory.NAVIGATION)
                openUrl(this, "https://clinic.example/legal-terms")
            }),
            Pair(ANNOTATION_KEY_LOGIN_PRIVACY_POLICY, View.OnClickListener {
                logEvent("OpenPrivacyPolicy", AnalyticsCategory.NAVIGATION)
                openUrl(this, "https://clinic.example/data-protection")
            }))

        closeButton.setOnClickListener {
            logEvent(EVENT_CLOSE_AUTH_SCREEN, AnalyticsCategory.AUTHENTICATION)
            finish()
        }

        // Prefix input action
        phonePrefix.setOnInputEditTextFocusListener { _, hasFocus ->
            if (hasFocus) {
                // Focusing the prefix field hides the keyboard and opens the country dialog
                // instead of allowing typing.
                hideKeyboard(phonePrefix) {
                    openCountrySelector()
                }
            }
        }

        phonePrefix.setTextChangeActions({
            enterButton.isEnabled = isPhoneNumberValid()
        })

        // Phone input action
        phone.setTextChangeActions({
            enterButton.isEnabled = isPhoneNumberValid()
        })

        // Enter button action
        enterButton.setOnClickListener {
            hideKeyboard(phone) {
                // The prefix already carries its plus sign, so for example "+971" and "501234567"
                // are sent as "+971501234567".
                presenter?.requestOtpCode("${phonePrefix.text}${phone.text}")
            }
        }

        // Keep constraint sets for the keyboard hidden and shown states
        originalConstraints = ConstraintSet().apply {
            clone(root)
        }
        inputConstraints = ConstraintSet().apply {
            clone(root)
            setVerticalBias(titleLabel.id, 0.0f)
            setVisibility(logo.id, ConstraintSet.INVISIBLE)
        }
        // Focus moves to the root so the prefix field does not start focused, which would open the
        // country dialog at once.
        root?.requestFocus()
    }

    private fun onKeyboardVisibilityChanged(isVisible: Boolean) {
        // Returns early when the root view is not available.
        root ?: return

        if (!isVisible) {
            phone.clearFocus()
        }

        val currentConstraintSet = if (isVisible) {
            // While any fragment, such as the country dialog, is showing, the top image is not
            // moved and null is passed instead of a constraint set.
            if (supportFragmentManager.fragments.isEmpty()) {
                val imageAnimator = topImage.moveTopImage(
                    false,
                    IMAGE_TOP_ANIMATION_DURATION
                )
                imageAnimator?.start()

                inputConstraints
            } else null
        } else {
            val imageAnimator = topImage.moveTopImage(
                true,
                IMAGE_TOP_ANIMATION_DURATION
            )
            imageAnimator?.start()

            originalConstraints
        }

        root.applyConstraintSet(currentConstraintSet)
    }

    internal fun openCountrySelector() {
        val countrySelector = CountriesDialog.newInstance(
            listOfCountries = countries,
            selectedCountry = selectedCountry
        ).setOnDismissListener {
            // Clearing focus on dismiss lets a later tap on the prefix focus it again and reopen
            // the dialog.
            phonePrefix.clearFocus()
        }.setOnCountrySelectedListener {
            logEvent(
                EVENT_SELECT_COUNTRY_CODE,
                AnalyticsCategory.AUTHENTICATION,
                it.name
            )

            selectedCountry = it
            setPrefixText()
        }

        countrySelector.show(supportFragmentManager)
    }

    private fun setPrefixText() {
        // Examples: code "971" becomes "+971", "+44" stays as it is, and a null or blank code
        // leaves the prefix empty.
        var phoneCode = selectedCountry?.phoneCode ?: ""

        if (phoneCode.isNotBlank()) {
            if (!phoneCode.startsWith("+")) {
                phoneCode = "+$phoneCode"
            }
        } else {
            phoneCode = ""
        }

        phonePrefix.setText(phoneCode)
    }

    private fun isPhoneNumberValid(): Boolean {
        // With a null default region, libphonenumber only parses numbers that start with "+", so a
        // number without a prefix throws and counts as invalid.
        val phoneNumber = "${phonePrefix.text}${phone.text}"
        return phoneNumberUtil?.let {
            it.isValidNumber(try {
                it.parse(phoneNumber, null)
            } catch (e: NumberParseException) {
                // Non-local return: a parse failure makes the whole method return false.
                return false
            })
        } ?: false
    }

    @SuppressLint("MissingPermission")
    private fun getDefaultCountry() {
        // The SIM country is preferred, and the network country is used only when the SIM one is
        // null or empty.
        val manager = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager?
        val countryCode = when {
            manager?.simCountryIso.isNullOrEmpty().not() -> manager?.simCountryIso
            manager?.networkCountryIso.isNullOrEmpty().not() -> manager?.networkCountryIso
            else -> null
        }

        selectedCountry = if (countryCode.isNullOrEmpty().not()) {
            // The Android telephony ISO codes are lowercase, so iso2 is lowercased before
            // comparing; for example, "ae" matches iso2 "AE". When nothing matches, the prefix
            // stays empty.
            countries.firstOrNull {
                it.iso2?.lowercase() == countryCode
            }
        } else null
    }

    /**
     * Screen name used for analytics.
     */
    override fun setScreenName(): String = SCREEN_NAME
}
