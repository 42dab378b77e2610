package uae.unilabs.utils.extension

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.View

/**
 * Lays the content out behind a transparent status bar. Screens that need room for the bar add
 * getStatusBarHeight() themselves.
 */
fun Activity.makeStatusBarTransparent() {
    // LAYOUT_FULLSCREEN draws the content under the status bar. LAYOUT_STABLE keeps the insets the
    // same when system bars show or hide.
    window.decorView.systemUiVisibility =
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
    window.statusBarColor = Color.TRANSPARENT
}

/**
 * Height of the status bar in pixels, or 0 when the system declares none.
 */
fun Context.getStatusBarHeight(): Int {
    // Looks up the platform dimen by name. An id of 0 means the system has none.
    val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (resourceId > 0) resources.getDimensionPixelSize(resourceId) else 0
}

/**
 * The keyboard counts as open when it covers more than 15 % of the window, which leaves out the
 * navigation bar.
 */
fun Activity.isKeyboardOpen(rootView: View): Boolean {
    val visibleFrame = Rect()
    rootView.getWindowVisibleDisplayFrame(visibleFrame)
    val screenHeight = rootView.rootView.height
    // Example: a 2000 px root with a visible bottom of 1600 leaves 400 px covered, which is more
    // than 300, so the keyboard counts as open. A 120 px navigation bar stays below 300.
    return screenHeight - visibleFrame.bottom > screenHeight * KEYBOARD_MIN_HEIGHT_RATIO
}

private const val KEYBOARD_MIN_HEIGHT_RATIO = 0.15
