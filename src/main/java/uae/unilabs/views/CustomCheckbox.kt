/*
 * A horizontal checkbox row that inflates its own layout, applies an optional label and background
 * from XML attributes, and flips its activated state on each click, so activated stands for
 * checked. setText and changeCheckboxBackground later change the same child views by id.
 */
package uae.unilabs.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes

import uae.unilabs.R

class CustomCheckbox @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    init {
        // attachToRoot is true, so the layout's views become children of this view and can be
        // found by id below.
        LayoutInflater.from(context).inflate(R.layout.view_custom_checkbox, this, true)
        orientation = HORIZONTAL
        validateAttrs(context, attrs)
        setOnClickListener {
            isActivated = !isActivated
        }
    }

    private fun validateAttrs(context: Context, attrs: AttributeSet?) {
        val styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.CustomCheckbox)
        // -1 marks an absent attribute, and in that case the layout's own background is kept; an
        // empty text likewise keeps the layout's label.
        val checkboxBackground = styledAttributes.getResourceId(R.styleable.CustomCheckbox_checkboxBackground, -1)
        val text = styledAttributes.getText(R.styleable.CustomCheckbox_android_text)?.toString().orEmpty()
        if (text.isNotEmpty()) {
            findViewById<TextView>(R.id.checkboxText).text = text
        }
        if (checkboxBackground != -1) changeCheckboxBackground(checkboxBackground)
        styledAttributes.recycle()
    }

    fun setText(text: String) {
        findViewById<TextView>(R.id.checkboxText).text = text
    }

    @Suppress("unused")
    fun changeCheckboxBackground(@DrawableRes checkboxBackground: Int){
        findViewById<View>(R.id.checkboxView).setBackgroundResource(checkboxBackground)
    }

}
