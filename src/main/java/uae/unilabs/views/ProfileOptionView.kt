/*
 * Builds a horizontal settings row from the view_profile_option layout, with an optional icon and
 * a label set from XML attributes. The init block inflates the layout first, and then
 * validateAttrs reads the attributes and applies them to the inflated children, so the order of
 * these calls matters.
 */
package uae.unilabs.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.TextViewCompat
import uae.unilabs.R

class ProfileOptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        // Passing true attaches the inflated views to this layout itself.
        LayoutInflater.from(context).inflate(R.layout.view_profile_option, this, true)
        orientation = HORIZONTAL
        validateAttrs(context, attrs)
    }

    private fun validateAttrs(
        context: Context,
        attrs: AttributeSet?
    ) {
        val styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.ProfileOptionView)
        val optionIcon = styledAttrs.getResourceId(R.styleable.ProfileOptionView_optionIcon, -1)
        val optionTextAppearance =
            styledAttrs.getResourceId(
                R.styleable.ProfileOptionView_optionTextAppearance, R.style.ProfileOptionView_Text
            )
        val isSelectable = styledAttrs.getBoolean(R.styleable.ProfileOptionView_optionClickable, true)
        val optionText = styledAttrs.getText(R.styleable.ProfileOptionView_android_text)?.toString()
            ?: ""
        // An absent or empty text leaves the label and its appearance as the layout defines them.
        if (optionText.isNotEmpty()) {
            findViewById<TextView>(R.id.optionText).text = optionText
            TextViewCompat.setTextAppearance(findViewById(R.id.optionText), optionTextAppearance)
        }
        // Clickable rows, the default, get the theme's selectableItemBackground as press feedback.
        if (isSelectable) {
            val outValue = TypedValue()
            context.theme.resolveAttribute(
                R.attr.selectableItemBackground, outValue, true
            )
            setBackgroundResource(outValue.resourceId)
        }
        // The icon is shown only when optionIcon resolved to a resource; the -1 default hides the
        // image with GONE.
        findViewById<AppCompatImageView>(R.id.optionImage).visibility =
            if (optionIcon != -1) {
                findViewById<AppCompatImageView>(R.id.optionImage).setImageResource(optionIcon)
                View.VISIBLE
            }
            else View.GONE
        styledAttrs.recycle()
    }
}
