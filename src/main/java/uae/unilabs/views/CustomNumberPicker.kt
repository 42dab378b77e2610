/*
 * A NumberPicker whose input text is restyled as children are added and whose selection divider is
 * removed. Each addView override passes the child to updateView, which restyles any EditText child
 * with the bold font, a larger size and the regular text colour, and leaves other children as they
 * are. Every constructor also blocks focus on descendants and removes the divider, through the
 * public property on newer releases and by reflection otherwise.
 */
package uae.unilabs.views

import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker

import androidx.core.content.res.ResourcesCompat

import uae.unilabs.R
import uae.unilabs.utils.BuildUtils
import uae.unilabs.utils.extension.getColorWithId

/**
 * Customized [NumberPicker] class, which has a custom [Typeface],
 * increased text size and overridden font color.
 */
class CustomNumberPicker : NumberPicker {

    private var typeface: Typeface? = null

    constructor(context: Context) : super(context) {
        // Blocking descendant focus stops the inner EditText from taking focus, so tapping the
        // picker does not open the keyboard.
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        removeNumberHorizontalDivider()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        removeNumberHorizontalDivider()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        descendantFocusability = FOCUS_BLOCK_DESCENDANTS
        removeNumberHorizontalDivider()
    }

    override fun addView(child: View) {
        super.addView(child)
        updateView(child)
    }

    override fun addView(child: View, index: Int, params: ViewGroup.LayoutParams) {
        super.addView(child, index, params)
        typeface = Typeface.create(ResourcesCompat.getFont(context, R.font.roboto_bold), Typeface.NORMAL)
        updateView(child)
    }

    override fun addView(child: View, params: ViewGroup.LayoutParams) {
        super.addView(child, params)
        typeface = Typeface.create(ResourcesCompat.getFont(context, R.font.roboto_bold), Typeface.NORMAL)
        updateView(child)
    }

    private fun updateView(view: View) {
        if (view is EditText) {
            view.run {
                setTypeface(this@CustomNumberPicker.typeface)
                // The size is in scaled pixels, the default unit of this setter.
                textSize = 22f
                setTextIsSelectable(false)
                highlightColor = Color.TRANSPARENT
                setTextColor(this@CustomNumberPicker.context.getColorWithId(R.color.regularText))
            }
        }
    }

    /**
     * If the field is missing, find yields null and nothing changes; any caught failure is printed
     * and the default divider stays.
     */
    private fun removeNumberHorizontalDivider() {
        if (BuildUtils.isQMinVersion())
            // selectionDividerHeight exists only from Android Q onward, hence the version check.
            selectionDividerHeight = 0
        else {
            // Before Android Q the divider can only be hidden through the private field
            NumberPicker::class.java.declaredFields.find { it.name == "mSelectionDivider" }?.run {
                try {
                    isAccessible = true
                    set(this@CustomNumberPicker, ColorDrawable(Color.TRANSPARENT))
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: Resources.NotFoundException) {
                    e.printStackTrace()
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
            }
        }
    }

}
