package uae.unilabs.data.local.rx.events

/**
 * A one-time code read from an SMS.
 */
data class OtpCodeEvent(val code: String)
