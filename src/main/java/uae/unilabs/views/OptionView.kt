/*
 * A tappable row with an icon, a label and a select icon, which uses the theme's
 * selectableItemBackground for touch feedback. Icons come either from a resource, tinted white, or
 * from a URL through Glide with no tint and no padding. The text property and setText write to the
 * same TextView. hideIcons removes both icons from the layout.
 */
package uae.unilabs.views

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import uae.unilabs.R
import uae.unilabs.utils.extension.getColorWithId

class OptionView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        LayoutInflater.from(context).inflate(R.layout.view_option, this, true)
        val outValue = TypedValue()
        // Resolving references makes outValue.resourceId the drawable resource itself, which
        // setBackgroundResource then takes.
        context.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }

    fun setIcon(iconResId: Int) {
        findViewById<AppCompatImageView>(R.id.optionIcon).setImageResource(iconResId)
        // Padding removed by the URL overload is not restored, so switching back to a resource
        // icon keeps zero padding.
        findViewById<AppCompatImageView>(R.id.optionIcon).setColorFilter(getColorWithId( context, R.color.white))
    }

    fun setIcon(iconUrl: String) {
        // Padding is removed so that images loaded from a URL fill the icon view, and they keep
        // their own colours.
        findViewById<AppCompatImageView>(R.id.optionIcon).setPadding(0, 0, 0, 0)
        findViewById<AppCompatImageView>(R.id.optionIcon).clearColorFilter()
        Glide.with(this).load(iconUrl).into(findViewById<ImageView>(R.id.optionIcon))
    }

    fun setText(text: String) {
        findViewById<TextView>(R.id.optionText).text = text
    }

    var text: String
        get() = findViewById<TextView>(R.id.optionText).text.toString()
        @JvmName("setTextValue") set(value) = setText(value)

    /**
     * Takes a color resource id, not a color value, and resolves it as a state list.
     */
    fun setTextColor(colorRes: Int) {
        findViewById<TextView>(R.id.optionText).setTextColor(ContextCompat.getColorStateList(context, colorRes))
    }

    /**
     * Both icons are set to GONE, and no method in this class makes them visible again.
     */
    fun hideIcons() {
        findViewById<AppCompatImageView>(R.id.optionIcon).visibility = View.GONE
        findViewById<ImageView>(R.id.selectIcon).visibility = View.GONE
    }
}
