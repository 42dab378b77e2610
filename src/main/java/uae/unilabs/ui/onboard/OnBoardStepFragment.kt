/*
 * Shows one tutorial step's title and message from string resources passed in its arguments. The
 * activity calls animate to play a one-time entry animation and then animateOnScroll to fade the
 * text while pages are swiped. Scroll fading stays disabled until the entry animation has run.
 */
package uae.unilabs.ui.onboard

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.TextView
import androidx.fragment.app.Fragment
import uae.unilabs.R
import uae.unilabs.utils.extension.fadeIn
import uae.unilabs.utils.extension.translationToOriginX

class OnBoardStepFragment : Fragment() {

    companion object {

        private const val ANIMATION_ALPHA_FACTOR = 1.5f
        private const val BUNDLE_EXTRA_TITLE_RESOURCE_ID = "bundle_extra_title_resource_id"
        private const val BUNDLE_EXTRA_MESSAGE_RESOURCE_ID = "bundle_extra_message_resource_id"

        fun newInstance(titleRes: Int, messageRes: Int) = OnBoardStepFragment().apply {
            arguments = Bundle().apply {
                putInt(BUNDLE_EXTRA_TITLE_RESOURCE_ID, titleRes)
                putInt(BUNDLE_EXTRA_MESSAGE_RESOURCE_ID, messageRes)
            }
        }
    }

    /**
     * Set once the entry animation has been started. It blocks replays of that animation and
     * enables scroll fading.
     */
    private var initialAnimation = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(uae.unilabs.R.layout.fragment_on_board_step, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupUI()
    }

    private fun setupUI() {
        requireView().findViewById<TextView>(R.id.title).text = getString(requireArguments().getInt(BUNDLE_EXTRA_TITLE_RESOURCE_ID))
        requireView().findViewById<TextView>(R.id.message).text = getString(requireArguments().getInt(BUNDLE_EXTRA_MESSAGE_RESOURCE_ID))
    }

    fun animate() {
        // Returns early on later calls, because onPageSelected calls this on every visit to the
        // page.
        if (initialAnimation) return

        // The title slides in from 350 px with a decelerating fade, while the message only fades
        // in.
        translationToOriginX(requireView().findViewById<TextView>(R.id.title), 350.0f)?.let {
            fadeIn(it, 750L)?.apply {
                interpolator = DecelerateInterpolator()
            }?.start()
        }

        fadeIn(requireView().findViewById<TextView>(R.id.message), 750L)?.start()

        initialAnimation = true
    }

    fun animateOnScroll(value: Float) {
        if (!initialAnimation) return

        // The text fades out 1.5 times faster than the swipe, clamped at zero. For example, 0.4
        // gives 0.4, and 0.8 gives −0.2, which becomes 0.
        var alpha = 1 - (value * ANIMATION_ALPHA_FACTOR)

        if (alpha < 0f) {
            alpha = 0f
        }

        requireView().findViewById<TextView>(R.id.title)?.alpha = alpha
        requireView().findViewById<TextView>(R.id.message)?.alpha = alpha
    }
}
