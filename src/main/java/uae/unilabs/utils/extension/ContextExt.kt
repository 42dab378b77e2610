package uae.unilabs.utils.extension

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.text.format.DateUtils
import android.view.View
import androidx.annotation.ArrayRes
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import java.util.Date
import uae.unilabs.R
import uae.unilabs.data.local.rx.RxPersistentBus
import uae.unilabs.data.model.SpecialtyModel
import uae.unilabs.ui.profile.support.CustomerSupportActivity
import uae.unilabs.utils.BuildUtils
import uae.unilabs.utils.Constants
import uae.unilabs.views.ErrorView
import uae.unilabs.views.OptionView
import uae.unilabs.views.dialog.OptionsBottomDialog

fun Context?.openUrl(url: String?) {
    // A null url becomes an empty Uri. Unlike callToNumber, an ActivityNotFoundException reaches
    // the caller here.
    this?.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url.orEmpty())))
}

/**
 * Opens the system page of this app's notification settings; before Android O, where that page
 * does not exist, the app's details page.
 */
fun Context?.openNotificationSettings() {
    this ?: return
    val intent = if (BuildUtils.isOreoMinVersion()) {
        Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
    } else {
        // A package: Uri naming this app, as the details page expects.
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
    }
    startActivity(intent)
}

/**
 * Opens the dialer with the number filled in; onError runs when no app can dial.
 */
fun Context.callToNumber(phoneNumber: String?, onError: () -> Unit) {
    try {
        // Uri.fromParts encodes the number, so characters like "#" stay part of it. ACTION_DIAL
        // needs no call permission.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber.orEmpty(), null)))
    } catch (e: ActivityNotFoundException) {
        onError()
    }
}

fun Context.callToClientSupport(onError: () -> Unit) {
    callToNumber(getString(R.string.customer_support_phone), onError)
}

/**
 * Opens a new e-mail to customer support; onError runs when no app can send it.
 */
fun Context.emailToCustomerSupport(onError: () -> Unit) {
    try {
        startActivity(
            Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", getString(R.string.customer_support_email), null))
        )
    } catch (e: ActivityNotFoundException) {
        onError()
    }
}

/**
 * Time from date until now, for example "5 minutes ago" or "2 days ago".
 */
fun Context.getTimePassedAsText(date: Date): CharSequence =
    DateUtils.getRelativeTimeSpanString(date.time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS)

/**
 * The specialties loaded from the server so far, each with its icon; empty before they arrive.
 */
fun Context?.getSpecialtyIcons(): List<SpecialtyModel> =
    RxPersistentBus.observeSpecialties().value?.content?.specialties.orEmpty()

/**
 * Shows the generic error message in the error view, with its "customer support" words linked to
 * the customer support screen.
 */
fun Context?.setCustomerSupportActionOnErrorView(errorView: ErrorView, @ColorRes linkColor: Int = R.color.red) {
    this ?: return
    errorView.setMessageWithLinks(
        R.string.error_generic_message_customer_support,
        linkColor,
        Constants.Values.ANNOTATION_KEY_ERROR_CUSTOMER_SUPPORT to View.OnClickListener {
            // Here this is the non-null Context left after the early return.
            startActivity(CustomerSupportActivity.getIntent(this))
        }
    )
}

/**
 * Offers the strings of a string array in a bottom sheet, the selected one marked. A tap hands the
 * chosen string to onStringSelected and closes the sheet; onDismiss runs whenever it closes.
 */
fun Context?.showBottomOptions(
    fragmentManager: FragmentManager,
    @ArrayRes optionsStringsArrayRes: Int,
    @StringRes dialogTitleResId: Int,
    selectedString: String?,
    onStringSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    this ?: return
    val options = resources.getStringArray(optionsStringsArrayRes).map { option ->
        OptionView(this).apply {
            setText(option)
            setTextColor(R.color.color_selector_bottom_option_text_orange)
            // Exact text match. A null selectedString marks no option, and an array with the same
            // string twice marks both.
            isSelected = option == selectedString
            hideIcons()
        } to { onStringSelected(option) }
    }
    OptionsBottomDialog.newInstance()
        .setTitle(getString(dialogTitleResId))
        .setOnDismissListener(onDismiss)
        .setViewsWithActions(options)
        .show(fragmentManager)
}
