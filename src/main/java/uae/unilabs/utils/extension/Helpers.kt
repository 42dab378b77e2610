package uae.unilabs.utils.extension

import android.content.Context
import android.view.View
import androidx.annotation.ArrayRes
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import uae.unilabs.data.model.SpecialtyModel

// Plain-function forms of extension helpers, for callers that pass the receiver as the first
// argument. They live in this file because each would clash on the JVM with its extension form.

fun hideKeyboard(view: View?, onKeyboardHidden: () -> Unit) = view.hideKeyboard(onKeyboardHidden)

fun convertDpToPixelInt(value: Int): Int = value.convertDpToPixelInt()

fun removeWhiteSpacesOfName(name: String?): String = name.removeWhiteSpacesOfName()

fun convertFromApiFormatToDisplayFormat(date: String?): String = date.convertFromApiFormatToDisplayFormat()

fun openUrl(context: Context, url: String) = context.openUrl(url)

fun getSpecialtyIcons(context: Context?): List<SpecialtyModel> = context.getSpecialtyIcons()

fun showBottomOptions(
    context: Context?,
    fragmentManager: FragmentManager,
    @ArrayRes arrayRes: Int,
    @StringRes titleRes: Int,
    selectedOption: String?,
    onOptionSelected: (String) -> Unit,
    onDismissListener: () -> Unit
) = context.showBottomOptions(fragmentManager, arrayRes, titleRes, selectedOption, onOptionSelected, onDismissListener)
