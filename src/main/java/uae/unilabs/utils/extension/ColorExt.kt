package uae.unilabs.utils.extension

import android.content.Context
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/**
 * Goes through ContextCompat, so from API 23 the color resolves against the context's theme.
 */
@ColorInt
fun getColorWithId(context: Context, @ColorRes colorRes: Int): Int =
    ContextCompat.getColor(context, colorRes)

/**
 * Extension form of [getColorWithId]; the JVM name differs because both take a Context and an Int.
 */
@ColorInt
@JvmName("getColorWithIdExtension")
fun Context.getColorWithId(@ColorRes colorRes: Int): Int =
    ContextCompat.getColor(this, colorRes)
