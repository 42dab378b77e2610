/*
 * Scales dp to pixels by the system display density.
 */
package uae.unilabs.utils.extension

import android.content.res.Resources

fun Int.convertDpToPixel(): Float {
    return this * Resources.getSystem().displayMetrics.density
}

fun Int.convertDpToPixelInt(): Int {
    // Truncates, so 3 dp at density 1.5 gives 4.
    return (this * Resources.getSystem().displayMetrics.density).toInt()
}
