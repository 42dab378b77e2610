/*
 * A banner with an icon, a title, a message and a close button that fades away on its own. Callers
 * set the title, message and success state, then call startAnimation. That waits two seconds,
 * fades over one second through fadeOut and then sets the view to GONE. The close button hides the
 * view at once and cancels the pending fade through the shared animator field.
 */
package uae.unilabs.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import uae.unilabs.R
import uae.unilabs.utils.extension.fadeOut
import uae.unilabs.utils.extension.getColorWithId

class NotificationMessageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(
    context, attrs, defStyleAttr
) {

    companion object {
        private const val ANIMATION_FADE_OUT_DELAY_DURATION: Long = 2000
        private const val ANIMATION_FADE_OUT_DURATION: Long = 1000
    }

    /**
     * The latest fade, kept so the close button can cancel it; null before startAnimation or when
     * fadeOut returns null.
     */
    private var animator: ViewPropertyAnimator? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_notification_message, this, true)
        findViewById<AppCompatImageView>(R.id.close).setOnClickListener {
            visibility = View.GONE
            animator?.cancel()
        }
    }

    fun setTitle(text: String) {
        findViewById<TextView>(R.id.title).text = text
    }

    fun setMessage(text: String) {
        findViewById<TextView>(R.id.message).text = text
    }

    /**
     * true gives a green title and the success icon; false gives a red title and the error icon.
     */
    fun setSuccess(success: Boolean) {
        if (success) {
            findViewById<TextView>(R.id.title).setTextColor(getColorWithId(context, R.color.green))
            findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_success)
        } else {
            findViewById<TextView>(R.id.title).setTextColor(getColorWithId(context, R.color.red))
            findViewById<ImageView>(R.id.icon).setImageResource(R.drawable.ic_error)
        }
    }

    fun startAnimation() {
        // Alpha is reset so a banner that has faded before shows fully opaque again; visibility is
        // not changed here, so a banner that is GONE stays hidden unless the caller makes it
        // visible.
        this.alpha = 1f
        animator = fadeOut(this, ANIMATION_FADE_OUT_DURATION)
            ?.setStartDelay(ANIMATION_FADE_OUT_DELAY_DURATION)
            ?.withEndAction {
                visibility = GONE
            }
        animator?.start()
    }
}
