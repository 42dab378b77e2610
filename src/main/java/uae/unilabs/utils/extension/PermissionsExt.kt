/*
 * Helpers for checking, requesting and recovering from denied runtime permissions on activities
 * and fragments. Checks go through ContextCompat and ActivityCompat, and a null receiver counts as
 * not granted. The launcher builders wrap the AndroidX permission contracts and route each result
 * to a granted or denied callback. After a denial, onPermissionDenied shows a warning dialog whose
 * OK button calls shouldShowPermissionRequest, which either runs onShowAction or opens this app's
 * system settings page.
 */
package uae.unilabs.utils.extension

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import uae.unilabs.R
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.BackgroundEvent
import uae.unilabs.views.dialog.OptionsDialog

/**
 * A null receiver yields false without checking anything.
 */
fun Context?.areAllPermissionsGranted(permission: String): Boolean = this?.let {
    areAllPermissionsGranted(arrayOf(permission))
} ?: false

/**
 * Stops at the first permission not granted; an empty array passes the loop and returns true.
 */
fun Context?.areAllPermissionsGranted(permissions: Array<String>): Boolean {
    if (this == null) return false
    for (permission in permissions) {
        if (ContextCompat.checkSelfPermission(this, permission) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }
    }
    return true
}

/**
 * True only when a rationale should be shown for every permission, so one false answer returns
 * false; an empty array returns true.
 */
fun Activity?.shouldShowRequestPermissionRationale(permissions: Array<String>): Boolean {
    if (this == null) return false
    for (permission in permissions) {
        if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) return false
    }
    return true
}

fun Activity?.shouldShowPermissionRequest(
    permission: String,
    onShowAction: () -> Unit,
) {
    this?.shouldShowPermissionRequest(arrayOf(permission), onShowAction)
}

fun Activity?.shouldShowPermissionRequest(
    permissions: Array<String>,
    onShowAction: () -> Unit,
) {
    if (this == null) return
    // Android reports no rationale both before the first request and after a permanent denial, and
    // either case here goes to the settings page.
    val shouldShow = shouldShowRequestPermissionRationale(permissions)
    if (shouldShow) {
        onShowAction()
    } else {
        // Send the user to the app's settings page to grant the permission manually
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The package URI built from this app's packageName makes the settings screen open on
            // this app's details.
            data = Uri.fromParts("package", packageName, null)
        }
        startActivity(intent)
        RxBus.publish(BackgroundEvent(true))
    }
}

/**
 * registerForActivityResult must be called before the activity is started, so this belongs in
 * initialisation, not in a click handler.
 */
fun FragmentActivity.getPermissionsResultCallback(
    onPermissionsGranted: () -> Unit,
    onPermissionsDenied: () -> Unit,
): ActivityResultLauncher<Array<String>> {
    // Granted only if every entry in the result map is true; an empty map also counts as granted.
    return registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.values.all { it }) {
            onPermissionsGranted()
        } else {
            onPermissionsDenied()
        }
    }
}

/**
 * The contract returns one boolean for the single requested permission.
 */
fun Fragment.getSinglePermissionResultCallback(
    onPermissionGranted: () -> Unit,
    onPermissionDenied: () -> Unit,
): ActivityResultLauncher<String> {
    return registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        if (it) onPermissionGranted() else onPermissionDenied()
    }
}

fun Fragment.getPermissionsResultCallback(
    onPermissionsGranted: () -> Unit,
    onPermissionsDenied: () -> Unit,
): ActivityResultLauncher<Array<String>> {
    return registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        if (permissions.values.all { it }) {
            onPermissionsGranted()
        } else {
            onPermissionsDenied()
        }
    }
}

/**
 * OK runs onDismissAction first, then the rationale-or-settings check; Cancel gets no action here.
 */
fun FragmentActivity.onPermissionDenied(
    message: Int,
    permission: Array<String>,
    onShowAction: () -> Unit,
    onDismissAction: () -> Unit = {},
) {
    OptionsDialog.newInstance()
        .setTitle(getString(R.string.dialog_title_warning))
        .setMessage(getString(message))
        .configurePositiveButton(getString(android.R.string.ok)) {
            onDismissAction()
            shouldShowPermissionRequest(permission, onShowAction)
        }
        .configureNegativeButton(getString(R.string.cancel))
        .show(supportFragmentManager)
}

fun Fragment.onPermissionDenied(
    message: Int,
    permission: Array<String>,
    onShowAction: () -> Unit,
    onDismissAction: () -> Unit = {},
) {
    OptionsDialog.newInstance()
        .setTitle(getString(R.string.dialog_title_warning))
        .setMessage(getString(message))
        .configurePositiveButton(getString(android.R.string.ok)) {
            onDismissAction()
            // If the fragment is detached, activity is null and the check is skipped.
            activity?.shouldShowPermissionRequest(permission, onShowAction)
        }
        .configureNegativeButton(getString(R.string.cancel))
        .show(childFragmentManager)
}
