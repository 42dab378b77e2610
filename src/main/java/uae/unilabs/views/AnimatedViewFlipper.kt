/*
 * Makes each page change in the flipper a sequential cross-fade: the outgoing child fades out over
 * 200 ms, then the incoming child fades in over the next 200 ms.
 */
package uae.unilabs.views

import android.content.Context
import android.util.AttributeSet
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.DecelerateInterpolator
import android.widget.ViewFlipper

class AnimatedViewFlipper @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : ViewFlipper(context, attrs) {

    init {
        (AlphaAnimation(0f, 1f)).apply {
            // Delaying the fade-in by the full duration keeps the new child invisible until the
            // old one has finished fading.
            startOffset = ANIMATION_DURATION
            interpolator = DecelerateInterpolator()
            duration = ANIMATION_DURATION
        }.also {
            inAnimation = it
        }
        (AlphaAnimation(1f, 0f)).apply {
            interpolator = AccelerateDecelerateInterpolator()
            duration = ANIMATION_DURATION
        }.also {
            outAnimation = it
        }
    }

    companion object {
        private const val ANIMATION_DURATION = 200L
    }

}
