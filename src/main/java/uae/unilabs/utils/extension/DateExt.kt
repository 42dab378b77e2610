/*
 * Converts dates between API strings, the day/month/year DateModel and several display patterns,
 * all through SimpleDateFormat with Locale.ENGLISH so month names stay English. The public String
 * converters all go through one private routine: it parses the full API pattern, retries the short
 * pattern, then retries on an optional fallback string, and returns an empty string when nothing
 * parses. The DateModel converters build a day/month/year string and reformat it.
 */
package uae.unilabs.utils.extension

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import uae.unilabs.data.model.DateModel

/**
 * A null model yields an empty string; day 5, month 3, year 2024 gives "05 March 2024".
 */
fun DateModel?.convertToDisplayFormat(): String {
    return this?.toFormat(DISPLAY_DATE_FORMAT) ?: ""
}

fun DateModel?.convertToApiShortFormat(): String {
    return this?.toFormat(API_SHORT_DATE_FORMAT) ?: ""
}

fun String?.convertFromApiFormatToDisplayFormat(fallbackField: String? = null): String {
    return this.convertFromApiFormatTo(DISPLAY_DATE_FORMAT, fallbackField)
}

fun String?.convertFromApiToResultsListFormat(fallbackField: String? = null): String {
    return this.convertFromApiFormatTo(RESULTS_LIST_DATE_FORMAT, fallbackField)
}

fun String?.convertFromApiToExamsListFormat(fallbackField: String? = null): String {
    return this.convertFromApiFormatTo(EXAMS_LIST_DATE_FORMAT, fallbackField)
}

fun String?.convertFromApiToExamDetailsFormat(fallbackField: String? = null): String {
    return this.convertFromApiFormatTo(EXAM_DETAILS_DATE_FORMAT, fallbackField)
}

fun String?.convertFromApiToFileNameFormat(fallbackField: String? = null): String {
    return this.convertFromApiFormatTo(REPORT_FILE_NAME_FORMAT, fallbackField)
}

/**
 * Null or unparseable input yields a new Date() holding the current time.
 */
fun String?.convertFromStringToApiDate(): Date {
    this ?: return Date()
    return try {
        SimpleDateFormat(API_DATE_FORMAT, Locale.ENGLISH).parse(this) ?: Date()
    } catch (e: ParseException) {
        Date()
    }
}

/**
 * -1 marks null or unparseable input; parsing uses the device's default time zone.
 */
fun String?.getMillisFromApiDateFormat(): Long {
    this ?: return -1
    val apiDateFormat = SimpleDateFormat(API_DATE_FORMAT, Locale.ENGLISH)
    return try {
        apiDateFormat.parse(this)?.time ?: -1
    } catch (e: ParseException) {
        -1
    }
}

private fun DateModel.toFormat(format: String): String {
    // "%d/%d/%d" gives "5/3/2024" without padding, which the dd/MM/yyyy parser still accepts.
    val date = String.format("%d/%d/%d", day, month, year)
    val originalDateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH)
    val targetDateFormat = SimpleDateFormat(format, Locale.ENGLISH)
    return originalDateFormat.parse(date)?.let {
        targetDateFormat.format(it)
    } ?: ""
}

// Tries the full API format first, then the short API format, and finally the fallback field.
private fun String?.convertFromApiFormatTo(targetDateFormat: String, fallbackField: String? = null): String {
    // The fallback is retried with no fallback of its own, so at most two strings are ever tried.
    if (this.isNullOrEmpty()) return if (fallbackField.isNullOrEmpty()) "" else fallbackField.convertFromApiFormatTo(targetDateFormat)
    val currentDateFormat = SimpleDateFormat(API_DATE_FORMAT, Locale.ENGLISH)
    val targetFormatter = SimpleDateFormat(targetDateFormat, Locale.ENGLISH)
    return try {
        // "2024-03-05 14:30" in the results-list pattern gives "05 Mar 2024, 14:30".
        currentDateFormat.parse(this)?.run { targetFormatter.format(this) } ?: fallbackField.convertFromApiFormatTo(targetDateFormat)
    } catch (e: ParseException) {
        // Values without a time, such as "20240305", are retried with the short format; a value
        // that fits neither goes to the fallback field.
        try {
            SimpleDateFormat(API_SHORT_DATE_FORMAT, Locale.ENGLISH).parse(this)
                ?.run { targetFormatter.format(this) } ?: fallbackField.convertFromApiFormatTo(targetDateFormat)
        } catch (pe: ParseException) {
            fallbackField.convertFromApiFormatTo(targetDateFormat)
        }
    }
}

private const val API_DATE_FORMAT = "yyyy-MM-dd HH:mm"
private const val API_SHORT_DATE_FORMAT = "yyyyMMdd"
private const val DISPLAY_DATE_FORMAT = "dd MMMM yyyy"
private const val RESULTS_LIST_DATE_FORMAT = "dd MMM yyyy, HH:mm"
private const val EXAMS_LIST_DATE_FORMAT = "dd MMM yyyy"
/**
 * The quoted 'h' is literal text, so 14:30 renders as "14h30".
 */
private const val EXAM_DETAILS_DATE_FORMAT = "dd MMMM yyyy, HH'h'mm"
private const val REPORT_FILE_NAME_FORMAT = "yyyy_MM_dd_HH_mm"
