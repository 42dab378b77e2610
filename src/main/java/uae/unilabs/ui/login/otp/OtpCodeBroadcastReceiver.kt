/*
 * Receives the SMS Retriever broadcast and, on a success status, publishes the first six
 * characters of the message on RxBus as an OtpCodeEvent.
 */
package uae.unilabs.ui.login.otp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.OtpCodeEvent

class OtpCodeBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (SmsRetriever.SMS_RETRIEVED_ACTION == intent.action) {
            val extras = intent.extras
            // A missing or non-Status extra gives a null code, which matches no branch, so the
            // broadcast is ignored.
            val status = extras?.get(SmsRetriever.EXTRA_STATUS) as? Status
            val statusCode = status?.statusCode
            when (statusCode) {
                CommonStatusCodes.SUCCESS -> {
                    val message = extras.get(SmsRetriever.EXTRA_SMS_MESSAGE) as String
                    // Only messages longer than six characters are used, e.g. "123456 is your
                    // code" publishes "123456".
                    if (message.length > OTP_CODE_LENGTH) {
                        RxBus.publish(OtpCodeEvent(message.substring(0, OTP_CODE_LENGTH)))
                    }
                }
            }
        }
    }

    companion object {
        private const val OTP_CODE_LENGTH = 6
    }
}
