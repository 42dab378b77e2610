/*
 * Builds a vertical error panel by inflating a layout and filling its title, message, button and
 * animation from XML attributes. Any part whose attribute is missing is hidden. The attributes are
 * read once, during construction. After that, callers can add link spans to the message or attach
 * a click callback to the button.
 */
package uae.unilabs.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import kotlinx.android.synthetic.main.view_error.view.*
import uae.unilabs.R
import uae.unilabs.utils.extension.gone
import uae.unilabs.utils.extension.makeLinks

/**
 * A view composite used to display an error message with an optional icon/animation and a button
 */
class ErrorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

  /**
   * Inflation has to run before validateAttrs, because the synthetic child views it touches only
   * exist once the layout is attached to this view.
   */
  init {
    LayoutInflater.from(context).inflate(R.layout.view_error, this, true)
    orientation = VERTICAL
    validateAttrs(context, attrs)
  }

  /**
   * Text attributes fall back to an empty string through orEmpty, and resource ids fall back to
   * -1. Either empty value hides the matching child view.
   */
  private fun validateAttrs(context: Context, attrs: AttributeSet?) {
    val attributes = context.obtainStyledAttributes(attrs, R.styleable.ErrorView)
    val animation = attributes.getResourceId(R.styleable.ErrorView_errorViewAnimation, -1)
    val title = attributes.getText(R.styleable.ErrorView_errorTitle)?.toString().orEmpty()
    val message = attributes.getText(R.styleable.ErrorView_errorMessage)?.toString().orEmpty()
    val button = attributes.getText(R.styleable.ErrorView_errorButtonText)?.toString().orEmpty()
    val backgroundResId = attributes.getResourceId(R.styleable.ErrorView_errorButtonBackground, -1)
    val backgroundTintResId = attributes.getResourceId(R.styleable.ErrorView_errorButtonBlur, -1)
    if (title.isNotEmpty())
      errorTitle.text = title
    else
      errorTitle.gone()
    if (message.isNotEmpty())
      errorMessage.text = message
    else
      errorMessage.gone()
    if (button.isNotEmpty()) {
      errorButton.setText(button)
    } else {
      errorButton.gone()
    }
    // The button background is replaced only when both ids are set. If only one of them is given,
    // the button keeps its look from the layout.
    if (backgroundResId != -1 && backgroundTintResId != -1) {
      errorButton.changeBackground(backgroundResId, backgroundTintResId)
    }
    if (animation != -1)
      errorAnimation.setAnimation(animation)
    else
      errorAnimation.gone()
    // Recycling must come after every read, since the TypedArray cannot be used once it is
    // recycled.
    attributes.recycle()
  }

  fun setMessageWithLinks(
      @StringRes message: Int,
      @ColorRes linkTextColor: Int,
      vararg links: Pair<String, View.OnClickListener?>) {

    // This passes the string resource, link colour and label-to-listener pairs straight to
    // makeLinks on the message view.
    errorMessage.makeLinks(message, linkTextColor, *links)
  }

  /**
   * The Kotlin lambda is wrapped in a click listener. Calling this again replaces the earlier
   * listener, because a View keeps only one.
   */
  fun setOnButtonClickListener(listener: () -> Unit) {
    errorButton.setOnClickListener { listener() }
  }
}
