/*
 * Shows a toolbar icon inside a shadowed frame that shrinks slightly while pressed and raises a
 * click only when the finger is lifted inside its bounds. The constructor inflates the icon
 * layout, attaches the touch listener and then applies the toolbarIcon attribute. A press stores
 * the view's bounds in rect and starts the shrink. A cancel, a move outside those bounds or the
 * release starts the grow-back, and only the release can call performClick. The two animators are
 * reused for every touch, and startClickAnimation cancels one before starting the other.
 */
package uae.unilabs.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.annotation.DrawableRes
import uae.unilabs.R

class ToolbarIconView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * The view's bounds in its parent's coordinates, replaced on each ACTION_DOWN and tested by
     * the MOVE and UP events that follow it.
     */
    private var rect = Rect()

    private val clickDownAnimation = ValueAnimator.ofFloat(1f, CLICK_SCALE)

    /**
     * The release animates from the pressed size back to 1.
     */
    private val clickUpAnimation = ValueAnimator.ofFloat(CLICK_SCALE, 1f)

    init {
        LayoutInflater.from(context).inflate(R.layout.view_toolbar_icon, this, true)
        setBackgroundResource(R.drawable.background_shadow_blur_toolbar_icon)
        configureTouchListener()
        validateAttrs(context, attrs)
    }

    private fun validateAttrs(context: Context, attrs: AttributeSet?) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ToolbarIconView)
        // -1 means no icon was set and the layout's own image is kept.
        val iconResId = typedArray.getResourceId(R.styleable.ToolbarIconView_toolbarIcon, -1)
        if (iconResId != -1) findViewById<ImageView>(R.id.icon).setImageResource(iconResId)
        typedArray.recycle()
    }

    private fun configureTouchListener() {
        setOnTouchListener { view, motionEvent ->
            if (!isClickable) return@setOnTouchListener false
            if (view == null) return@setOnTouchListener false

            when (motionEvent?.action) {
                MotionEvent.ACTION_UP -> {
                    startClickAnimation(true)
                    // A touch that left the icon's bounds is no click.
                    if (rect.contains(view.left + motionEvent.x.toInt(), view.top + motionEvent.y.toInt())) {
                        performClick()
                    }
                    // Consuming the release keeps the view's own onTouchEvent from handling it, so
                    // the click comes only from the performClick call above; every other action
                    // returns false.
                    return@setOnTouchListener true
                }
                MotionEvent.ACTION_DOWN -> {
                    rect = Rect(
                        view.left,
                        view.top,
                        view.right,
                        view.bottom
                    )
                    startClickAnimation(false)
                }
                MotionEvent.ACTION_CANCEL -> {
                    startClickAnimation(true)
                }
                // Event x and y are relative to this view, so adding left and top moves them into
                // rect's parent coordinates: with left 100 and right 200, x 30 gives 130, which is
                // inside, while x 120 gives 220, which is outside. Moving back inside does not
                // shrink the icon again.
                MotionEvent.ACTION_MOVE -> {
                    if (!rect.contains(
                            view.left + motionEvent.x.toInt(),
                            view.top + motionEvent.y.toInt()
                        )
                    ) {
                        startClickAnimation(true)
                    }
                }
            }
            return@setOnTouchListener false
        }
    }

    private fun startClickAnimation(animateUp: Boolean) {
        // A request for the animator that is already running is ignored, so a stream of MOVE
        // events outside the bounds does not restart the grow-back.
        if (animateUp && clickUpAnimation.isRunning || !animateUp && clickDownAnimation.isRunning) return
        val animator = if (animateUp) {
            clickDownAnimation.cancel()
            clickUpAnimation
        } else {
            clickUpAnimation.cancel()
            clickDownAnimation
        }

        // The animators are reused, so the listener of an earlier start is replaced.
        animator.removeAllUpdateListeners()
        animator.addUpdateListener {
            val animatorValue = it.animatedValue as Float
            scaleX = animatorValue
            scaleY = animatorValue
        }

        animator.interpolator = AccelerateDecelerateInterpolator()
        // A 10 ms run makes the scale change almost immediate.
        animator.duration = 10
        animator.start()
    }

    fun setImageResource(@DrawableRes imageRes: Int) {
        findViewById<ImageView>(R.id.icon).setImageResource(imageRes)
    }

    companion object {
        /**
         * Pressed scale, 95% of full size.
         */
        private const val CLICK_SCALE = .95f
    }
}
