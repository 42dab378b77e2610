/*
 * Lays out a centred option for form screens, with optional text and an optional icon. Both come
 * from XML attributes read once at construction. The icon is hidden when no drawable is given.
 * Tint and text appearance are applied only when their attributes are present.
 */
package uae.unilabs.views

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import kotlinx.android.synthetic.main.view_form_option.view.*
import uae.unilabs.R
import uae.unilabs.utils.extension.gone
import uae.unilabs.utils.extension.visible

/**
 * A view composite used in form screens
 */
class FormOptionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

  init {
    LayoutInflater.from(context).inflate(R.layout.view_form_option, this, true)
    // Gravity centres the inflated content inside this LinearLayout.
    gravity = Gravity.CENTER
    validateAttrs(context, attrs)
  }

  private fun validateAttrs(context: Context, attrs: AttributeSet?) {
    val attributes = context.obtainStyledAttributes(attrs, R.styleable.FormOptionView)
    // A missing resource reads as -1.
    val icon = attributes.getResourceId(R.styleable.FormOptionView_optionIcon, -1)
    // The tint is read as a colour resource id, and later turned into a ColorStateList.
    val iconTint = attributes.getResourceId(R.styleable.FormOptionView_optionColor, -1)
    val appearanceId = attributes.getResourceId(R.styleable.FormOptionView_optionTextAppearance, -1)
    val text = attributes.getText(R.styleable.FormOptionView_android_text)?.toString().orEmpty()
    // When android:text is missing or empty, both the text and the appearance from the layout are
    // left unchanged.
    if (text.isNotEmpty()) {
      optionText.text = text
      TextViewCompat.setTextAppearance(optionText, appearanceId)
    }
    // An icon drawable is set and shown only when its attribute is present. Otherwise the icon is
    // hidden.
    optionIcon.run {
      if (icon != -1) {
        optionIcon.setImageResource(icon)
        visible()
      } else {
        gone()
      }
    }
    // The tint is applied after the icon is chosen, and only when a colour resource was given.
    if (iconTint != -1) {
      optionIcon.imageTintList = ContextCompat.getColorStateList(context, iconTint)
    }
    // Recycling happens after the last attribute read.
    attributes.recycle()
  }
}
