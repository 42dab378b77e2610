package uae.unilabs.utils.extension

import android.content.Context
import android.view.View
import androidx.annotation.ArrayRes
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import com.google.android.material.appbar.AppBarLayout
import uae.unilabs.data.model.SpecialtyModel

// Plain-function forms of extension helpers, for callers that pass the receiver as the first
// argument. They live in a file of their own: beside their extension forms, most would clash with
// them on the JVM.

fun hideKeyboard(view: View?, onKeyboardHidden: () -> Unit) = view.hideKeyboard(onKeyboardHidden)

/**
 * Each function passes its first argument on as the receiver, so null handling is left to the
 * extension.
 */
fun getScrollRatio(appBarLayout: AppBarLayout?, verticalOffset: Int): Float = appBarLayout.getScrollRatio(verticalOffset)

fun convertDpToPixelInt(value: Int): Int = value.convertDpToPixelInt()

fun removeWhiteSpacesOfName(name: String?): String = name.removeWhiteSpacesOfName()

fun convertFromApiFormatToDisplayFormat(date: String?): String = date.convertFromApiFormatToDisplayFormat()

/**
 * The parameters here are non-null, though the extension accepts null for both.
 */
fun openUrl(context: Context, url: String) = context.openUrl(url)

/**
 * A null context is passed on as is.
 */
fun getSpecialtyIcons(context: Context?): List<SpecialtyModel> = context.getSpecialtyIcons()

/**
 * Arguments go on in the extension's order after the receiver.
 */
fun showBottomOptions(
    context: Context?,
    fragmentManager: FragmentManager,
    @ArrayRes arrayRes: Int,
    @StringRes titleRes: Int,
    selectedOption: String?,
    onOptionSelected: (String) -> Unit,
    onDismissListener: () -> Unit
) = context.showBottomOptions(fragmentManager, arrayRes, titleRes, selectedOption, onOptionSelected, onDismissListener)
