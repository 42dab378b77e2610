/*
 * Collects a one-time code, typed into six single-character views, for the phone number passed in
 * the intent extras, and submits it through the presenter. Typing goes into a hidden input,
 * dummyInput, whose text listener copies each digit into its view and sends the code once the text
 * reaches the configured length. onCodeRetrievedFromSms puts a code into the same input, so a code
 * read from SMS follows the same path. A one-minute countdown gates the link that requests a new
 * code, and the view callbacks log an analytics event before opening the PIN or registration
 * screen.
 */
package uae.unilabs.ui.login.otp

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.google.android.gms.auth.api.phone.SmsRetriever
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.android.synthetic.main.activity_otp_code.*
import org.koin.android.ext.android.inject
import org.koin.core.parameter.parametersOf
import uae.unilabs.R
import uae.unilabs.base.BaseActivity
import uae.unilabs.data.model.UserModel
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.ui.pin.PinActivity
import uae.unilabs.ui.register.RegisterActivity
import uae.unilabs.utils.BuildUtils
import uae.unilabs.utils.Constants
import uae.unilabs.utils.CustomTypefaceSpan
import uae.unilabs.utils.TextChangeListener
import uae.unilabs.utils.extension.makeLinks
import uae.unilabs.views.dialog.OptionsDialog

class OtpCodeActivity: BaseActivity<OtpCodeContract.View, OtpCodeContract.Presenter>(), OtpCodeContract.View  {

    /**
     * Lazy so the views are looked up only after setContentView has run in onCreate; the list
     * order decides which view each position of the hidden input's text goes to.
     */
    private val inputFields by lazy {
        arrayListOf(
            findViewById<TextView>(R.id.pinView1),
            findViewById(R.id.pinView2),
            findViewById(R.id.pinView3),
            findViewById(R.id.pinView4),
            findViewById(R.id.pinView5),
            findViewById(R.id.pinView6)
        )
    }

    private var countdownTimer: CountDownTimer? = null
    /**
     * Position of the next pin view to fill, kept in step with the hidden input: it rises on each
     * typed digit, falls on each deletion, and is set to the field count when several characters
     * arrive at once.
     */
    private var inputIndex: Int = 0

    // Mirrors the hidden input into the single-digit pin views
    private val textChangeListener = object : TextChangeListener() {
        // count is the number of characters inserted by this change, so 1 means a typed digit, 0 a
        // deletion, and more a paste or setText.
        override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
            when (count) {
                1 -> {
                    // text.last() is the digit just typed when the cursor sits at the end of the
                    // input.
                    inputFields[inputIndex].text = text?.last().toString()
                    inputIndex++
                }

                0 -> {
                    // Stepping back first makes the cleared view the one that held the removed
                    // digit.
                    inputIndex--
                    inputFields[inputIndex].text = ""
                }

                else -> {
                    text?.forEachIndexed { index, c ->
                        inputFields[index].text = c.toString()
                    }
                    // For example setText("123456") gives count 6, so each view gets its digit and
                    // inputIndex becomes 6, one past the last view.
                    inputIndex = inputFields.size
                }
            }
            text?.let {
                // Submission happens only at full length, with prefix and number joined, e.g.
                // "+971" and "501234567" send "+971501234567"; a NumberFormatException from the
                // call shows the generic error instead.
                if (it.length == Constants.Values.DEFAULT_OTP_CODE_LENGTH) {
                    try{
                        presenter?.sendOtpCode(phonePrefix + phoneNumber, it.toString())
                    } catch (e:NumberFormatException) {
                        showGenericErrorMessage()
                    }
                }
            }
        }
    }

    private val otpCodeBroadcastReceiver = OtpCodeBroadcastReceiver()

    var phoneNumber = ""
    private  var qrCodeToken = ""
    var phonePrefix = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_otp_code)
        setupUI()
    }

    override fun onDestroy() {
        // Cancelling first stops onTick or onFinish from writing to views after the activity is
        // gone; setupUI registers the receiver on every path, which this unregister pairs with.
        countdownTimer?.cancel()
        dummyInput.removeTextChangedListener(textChangeListener)
        unregisterReceiver(otpCodeBroadcastReceiver)
        super.onDestroy()
    }

    override fun createPresenter(): OtpCodeContract.Presenter {
        // Koin resolves the presenter lazily; reading it on the return line triggers the lookup,
        // with no parameters.
        val presenter: OtpCodePresenter by inject {
            parametersOf()
        }
        return presenter
    }

    override fun handleNoInternetConnectionError() {
        logEvent(EVENT_INSERT_OTP_CODE, Constants.Firebase.AnalyticsCategory.AUTHENTICATION, "Error")
        showGenericNetworkErrorMessage()
    }

    override fun handleError(exception: RetrofitException?) {
        logEvent(EVENT_INSERT_OTP_CODE, Constants.Firebase.AnalyticsCategory.AUTHENTICATION, "Error")
        showGenericErrorMessage(exception?.serverErrorMessage)
    }

    override fun setScreenName(): String = SCREEN_NAME

    override fun onOtpSuccessfullySent() {
        logEvent(EVENT_INSERT_OTP_CODE, Constants.Firebase.AnalyticsCategory.AUTHENTICATION, "Success")
        // The code is read back from the hidden input, which holds the submitted digits, and both
        // phone fields get the joined prefix and number.
        val user = UserModel(mobile = phonePrefix + phoneNumber, phone = phonePrefix + phoneNumber, code = dummyInput.text.toString())
        startActivity(PinActivity.getIntent(this, user, Constants.PinMode.LOGIN))
        // Finishing takes this screen off the back stack, so Back from the next screen does not
        // return here.
        finish()
    }

    override fun goToRegisterScreen() {
        logEvent(EVENT_INSERT_OTP_CODE, Constants.Firebase.AnalyticsCategory.AUTHENTICATION, "Success")
        val user = UserModel(mobile = phonePrefix + phoneNumber, phone = phonePrefix + phoneNumber, code = dummyInput.text.toString())
        // Both agreement flags are set to true before the user is handed to registration.
        user.changeAuthAgreementStatus(true)
        user.changeDoctorPortalAgreement(true)
        startActivity(RegisterActivity.getIntent(this, user))
        finish()
    }

    override fun onForgotPinRequestSuccessfullySent(email: String) {
        OptionsDialog.newInstance()
            .setTitle(getString(R.string.define_pin_title))
            .setMessage(getString(R.string.define_pin_message, email))
            .configurePositiveButton(getString(android.R.string.ok)) { finish() }
            .show(supportFragmentManager)
    }

    override fun onCodeRetrievedFromSms(code: String) {
        if(code.isNotEmpty()) {
            // setText fires the text listener with count equal to the code length, which fills the
            // pin views and submits. The cursor goes after the last digit, where deletions start.
            dummyInput.setText(code)
            dummyInput.setSelection(code.length)
        }
    }

    private fun setupUI() {
        // Missing extras become empty strings, and an empty number hides the label rather than
        // showing a bare prefix.
        phonePrefix = this.intent.extras?.getString(EXTRA_PHONE_PREFIX) ?: ""
        phoneNumber = this.intent.extras?.getString(EXTRA_PHONE_NUMBER) ?: ""
        qrCodeToken = this.intent.extras?.getString(EXTRA_PHONE_QR_CODE_TOKEN) ?: ""
        if (phoneNumber.isNotEmpty()) {
            messageLabel.text = getFormattedPhoneNumber()
        } else {
            messageLabel.visibility = View.GONE
        }
        configureInput()
        startCountdownTimer()

        backButton.setOnClickListener { finish() }

        configureAutomaticOtpReading()
    }

    private fun configureAutomaticOtpReading() {
        // The retriever is started before the receiver is registered; requiring SEND_PERMISSION
        // limits senders of SMS_RETRIEVED_ACTION to holders of that permission.
        SmsRetriever.getClient(this).startSmsRetriever()
        // Android 14 refuses a receiver registered at run time by an app that targets it unless the
        // receiver says whether other apps may send to it; the code comes from Play services.
        if (BuildUtils.isOreoMinVersion()) registerReceiver(
            otpCodeBroadcastReceiver,
            IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            SmsRetriever.SEND_PERMISSION,
            null,
            Context.RECEIVER_EXPORTED
        ) else registerReceiver(
            otpCodeBroadcastReceiver,
            IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION),
            SmsRetriever.SEND_PERMISSION,
            null
        )
    }

    /**
     * Groups the number in threes after the prefix, e.g. "+971" and "501234567" give "+971 501 234
     * 567", with a short final group when the length is not a multiple of three; the whole number
     * is bold and follows the otp_code_message text.
     */
    private fun getFormattedPhoneNumber(): SpannableStringBuilder {
        val stringBuilder = StringBuilder()
        stringBuilder.append(phonePrefix)
        stringBuilder.append(" ")
        for (i in phoneNumber.indices step 3) {
            with(phoneNumber.substring(i, min(i + 3, phoneNumber.length))) {
                stringBuilder.append(this)
            }
            stringBuilder.append(" ")
        }

        // Every group appends a space, so the trailing one is dropped.
        val formattedPhoneNumber = stringBuilder.removeSuffix(" ")
        val typeface = Typeface.create(ResourcesCompat.getFont(this, R.font.roboto_bold), Typeface.NORMAL)
        val boldText = SpannableString(formattedPhoneNumber)
        boldText.setSpan(
            CustomTypefaceSpan("", typeface),
            0,
            formattedPhoneNumber.length,
            Spannable.SPAN_EXCLUSIVE_INCLUSIVE
        )

        return SpannableStringBuilder()
            .append(getString(R.string.otp_code_message))
            .append(boldText)
    }

    private fun configureInput() {
        dummyInput.addTextChangedListener(textChangeListener)
        // Returning true for Done consumes the action so its default handling does not run; other
        // actions fall through.
        dummyInput.setOnEditorActionListener { _, actionId, _ ->
            actionId == EditorInfo.IME_ACTION_DONE
        }
        dummyInput.requestFocus()
    }

    internal fun startCountdownTimer() {
        // Each call replaces the stored timer with a new one-minute countdown that ticks once a
        // second.
        countdownTimer = object : CountDownTimer(REQUEST_CODE_TIME_INTERVAL, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Minutes are taken within the hour and seconds within the minute, e.g. 45000 ms
                // gives "00:45".
                val countdown = String.format(
                    "%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.HOURS.toMinutes(
                        TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
                    ),
                    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                        TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished)
                    )
                )
                newRequestCountdown.text = getString(R.string.otp_code_request_new_code_time_left, countdown)
            }

            override fun onFinish() {
                // At zero the label turns its annotated span into a link; clicking it requests a
                // new code for the same number and restarts the countdown.
                newRequestCountdown.makeLinks(
                    R.string.otp_code_request_new_code,
                    R.color.red,
                    Pair(ANNOTATION_KEY_REQUEST_NEW_CODE, View.OnClickListener {
                        presenter?.requestOtpCode(phonePrefix + phoneNumber)
                        startCountdownTimer()
                    })
                )
            }
        }.start()
    }

    companion object {
        fun getIntent(context: Context, phonePrefix: String, phoneNumber: String, qrCodeToken: String? = null) =
                Intent(context, OtpCodeActivity::class.java).apply {
                    putExtra(EXTRA_PHONE_PREFIX, phonePrefix)
                    putExtra(EXTRA_PHONE_NUMBER, phoneNumber)
                    putExtra(EXTRA_PHONE_QR_CODE_TOKEN, qrCodeToken)
                }

        /**
         * Wait in milliseconds before a new code can be requested.
         */
        private const val REQUEST_CODE_TIME_INTERVAL = 60000L

        private const val EXTRA_PHONE_PREFIX = "extra_phone_prefix"
        private const val EXTRA_PHONE_NUMBER = "extra_phone_number"
        private const val EXTRA_PHONE_QR_CODE_TOKEN = "extra_phone_qr_code_token"

        private const val ANNOTATION_KEY_REQUEST_NEW_CODE = "annotation_key_request_new_code"
        private const val SCREEN_NAME = "OtpCodeScreen"
        private  const val EVENT_INSERT_OTP_CODE = "InsertOTPCode"
    }
}
