/*
 * Runs a three-page tutorial whose page scrolling drives background and icon animations, per-page
 * text fades and the switch from the next button to the login or close controls. Paging reactions
 * start only after the intro icon animation ends: its end listener reveals the controls, plays the
 * first page's entry animation and only then attaches the page-change listener. After that, scroll
 * offsets feed the backgrounds, the step fragments and updateNextButton, and page selections send
 * analytics events. The onAppOpening flag, read once in onCreate, decides which controls show and
 * what updateNextButton scales near the last page.
 */
package uae.unilabs.ui.onboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.ViewPager
import kotlinx.android.synthetic.main.activity_on_board.*
import uae.unilabs.R
import uae.unilabs.base.BaseActivityNoPresenter
import uae.unilabs.ui.login.LoginActivity
import uae.unilabs.utils.Constants
import uae.unilabs.utils.extension.expand
import uae.unilabs.utils.extension.fadeIn
import uae.unilabs.utils.extension.getFragmentItem
import uae.unilabs.utils.extension.translationToOriginX

class OnBoardActivity : BaseActivityNoPresenter() {

    /**
     * Read from the intent in onCreate before setupUI, so the initial true is always overwritten
     * before any branch on it runs.
     */
    private var onAppOpening: Boolean = true

    companion object {

        //BUNDLE EXTRAS
        private const val EXTRA_ON_APP_OPENING = "extra_on_app_opening"

        //ANIMATIONS
        private const val ON_BOARD_SKIP_TRANSLATION_X = 150F
        private const val ON_BOARD_ANIMATION_DURATION = 750L
        /**
         * Fraction of the swipe from the second-to-last page after which the next button is hidden
         * and the final controls start scaling.
         */
        private const val ON_BOARD_LAST_PAGE_SCROLL_OFFSET = 0.75F

        //TRACKING
        private const val SCREEN_NAME = "TutorialScreen"

        private const val EVENT_TUTORIAL_SLIDE_1 = "TutorialSlide1"
        private const val EVENT_TUTORIAL_SLIDE_2 = "TutorialSlide2"
        private const val EVENT_TUTORIAL_SLIDE_3 = "TutorialSlide3"
        private const val EVENT_SKIP_TUTORIAL = "SkipTutorial"
        private const val EVENT_SEE_NEXT_TUTORIAL_SLIDE = "SeeNextTutorialSlide"

        fun getIntent(context: Context, onAppOpening: Boolean = true): Intent {
            return Intent(context, OnBoardActivity::class.java).apply {
                putExtra(EXTRA_ON_APP_OPENING, onAppOpening)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(uae.unilabs.R.layout.activity_on_board)
        // Falls back to false when the extra is absent, even though getIntent defaults the
        // argument to true.
        onAppOpening = intent.getBooleanExtra(EXTRA_ON_APP_OPENING, false)
        setupUI()
    }

    private fun setupUI() {
        configureViewPager()

        // On app opening the skip button ends the tutorial; otherwise only a close button is shown
        // and it goes back.
        if (onAppOpening) {
            closeButton.visibility = View.GONE
            skipButton.setOnClickListener {
                sendEvent(EVENT_SKIP_TUTORIAL)
                finish()
            }
        } else {
            skipButton.visibility = View.GONE
            closeButton.setOnClickListener {
                onBackPressed()
            }

            (tabLayout.layoutParams as ConstraintLayout.LayoutParams).apply {
                // Re-anchors the tab indicator so its top and bottom are both pinned to
                // textContainer, centring it vertically there. Assigning the params back on the
                // next lines is what makes the change take effect.
                bottomToTop = ConstraintLayout.LayoutParams.UNSET
                bottomToBottom = textContainer.id
                topToTop = textContainer.id
                bottomMargin = 0
                tabLayout.layoutParams = this
            }
        }

        nextButton.setOnClickListener {
            sendEvent(EVENT_SEE_NEXT_TUTORIAL_SLIDE)
            // Advancing the current item triggers the same onPageScrolled and onPageSelected
            // callbacks as a swipe, so events and animations follow.
            viewPager.currentItem += 1
        }
        loginButton.setOnClickListener {
            sendEvent("SelectLogin")
            startActivity(LoginActivity.getIntent(this))
            // Finishing removes the tutorial so going back from login does not return here.
            finish()
        }
    }

    private fun configureViewPager() {
        val onBoardFragments = arrayListOf(
            OnBoardStepFragment.newInstance(
                R.string.on_board_step1_title,
                R.string.on_board_step1_message
            ),
            OnBoardStepFragment.newInstance(
                R.string.on_board_step2_title,
                R.string.on_board_step2_message
            ),
            OnBoardStepFragment.newInstance(
                R.string.on_board_step3_title,
                R.string.on_board_step3_message
            )
        )

        // Share of the whole background animation covered by one page transition; with three pages
        // it is 1 / 2 = 0.5, so progress runs from 0 on the first page to 1 on the last.
        val pagePercentage = 1f / (onBoardFragments.size - 1)
        viewPager.adapter = OnBoardStepAdapter(supportFragmentManager, onBoardFragments)
        // A limit of two keeps all three pages alive, so the neighbouring fragments looked up
        // during scrolling still have views to fade.
        viewPager.offscreenPageLimit = (onBoardFragments.size - 1)
        tabLayout.setupWithViewPager(viewPager)

        // Nothing reacts to paging until the intro icon animation finishes, because the page
        // listener is registered only inside this end callback.
        iconAnimation.addAnimatorListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                iconsAnimation.visibility = View.VISIBLE
                iconAnimation.visibility = View.GONE

                startElementsAnimation()
                viewPager.getFragmentItem(0, OnBoardStepFragment::class.java)?.animate()

                sendEvent(EVENT_TUTORIAL_SLIDE_1)
                viewPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                        //BG
                        val pageProgress = (position * pagePercentage) + (pagePercentage * positionOffset)
                        // Example: on page 1 with a 0.4 offset, progress is 1 × 0.5 + 0.5 × 0.4 =
                        // 0.7.
                        backgroundAnimation.progress = pageProgress
                        iconsAnimation.progress = pageProgress

                        //Title and message
                        viewPager.getFragmentItem(position, OnBoardStepFragment::class.java)?.animateOnScroll(positionOffset)
                        // The current page fades out as the offset grows while the next one fades
                        // in with the inverse value. The last page has no successor, so the bounds
                        // check skips it.
                        if (position + 1 < onBoardFragments.size) {
                            viewPager.getFragmentItem(position + 1, OnBoardStepFragment::class.java)?.animateOnScroll(1 - positionOffset)
                        }

                        //Next button / login button
                        if (position == onBoardFragments.size - 2) {
                            // Only the swipe from the second-to-last page to the last one swaps
                            // the next button for the final controls.
                            updateNextButton(positionOffset)
                        }
                    }

                    override fun onPageSelected(position: Int) {
                        sendEvent(
                            when (position) {
                                0 -> EVENT_TUTORIAL_SLIDE_1
                                1 -> EVENT_TUTORIAL_SLIDE_2
                                else -> EVENT_TUTORIAL_SLIDE_3
                            }
                        )
                        viewPager.getFragmentItem(position, OnBoardStepFragment::class.java)?.animate()
                    }

                    override fun onPageScrollStateChanged(state: Int) {
                    }
                })
            }
        })
    }

    /**
     * Intro for the shared controls: the skip button slides in from 150 px and fades in, the text
     * container grows over half the duration, and when that ends the next button's text size and
     * scale grow together from zero.
     */
    private fun startElementsAnimation() {
        translationToOriginX(skipButton, ON_BOARD_SKIP_TRANSLATION_X).apply {
            fadeIn(this, ON_BOARD_ANIMATION_DURATION)?.start()
        }

        // Read before the size is zeroed below; it is in pixels and is the target of the grow
        // animation.
        val nextButtonOriginTextSize = nextButton.textSize

        nextButton.apply {
            this.scaleX = 0f
            this.scaleY = 0f
            alpha = 1f
            textSize = 0F
        }

        textContainer.apply {
            scaleX = 0f
            scaleY = 0f
            alpha = 1f
        }
        expand(textContainer, ON_BOARD_ANIMATION_DURATION / 2)?.withEndAction {
            // Animates the raw text size from 0 to the original pixel size and sets scale to the
            // fraction reached. For example, with an original size of 40 px, a value of 10 gives
            // 0.25.
            ValueAnimator.ofFloat(0f, nextButtonOriginTextSize).apply {
                addUpdateListener {
                    val animationProgress = it.animatedValue as? Float

                    animationProgress?.let {
                        val currentAnimationProgressNormalized = it / nextButtonOriginTextSize
                        nextButton.apply {
                            setTextSize(TypedValue.COMPLEX_UNIT_PX, it)
                            scaleX = currentAnimationProgressNormalized
                            scaleY = currentAnimationProgressNormalized
                            requestLayout()
                        }
                    }
                }
                duration = ON_BOARD_ANIMATION_DURATION / 2
                start()
            }
        }?.start()


        fadeIn(tabLayout, ON_BOARD_ANIMATION_DURATION)
    }

    private fun updateNextButton(scrollProgress: Float) {
        if (scrollProgress > ON_BOARD_LAST_PAGE_SCROLL_OFFSET) {
            // Rescales the last quarter of the swipe to run from 1 down to 0. For example, an
            // offset of 0.9 gives (1 − 0.9) / 0.25 = 0.4, so the login button is scaled to 0.6.
            val currentAlpha = (1f - scrollProgress) / (1f - ON_BOARD_LAST_PAGE_SCROLL_OFFSET)
            if (onAppOpening) {
                loginButton.scaleX = 1f - currentAlpha
                loginButton.scaleY = 1f - currentAlpha
                loginButton.visibility = View.VISIBLE
            } else {
                textContainer.scaleX = currentAlpha
                textContainer.scaleY = currentAlpha
            }
            nextButton.visibility = View.INVISIBLE
        } else {
            loginButton.visibility = View.INVISIBLE
            nextButton.visibility = View.VISIBLE
            // Fades the next button across the first three quarters of the swipe. For example, an
            // offset of 0.3 gives an alpha of 1 − 0.3 / 0.75 = 0.6.
            nextButton.alpha = 1 - (scrollProgress / ON_BOARD_LAST_PAGE_SCROLL_OFFSET)
        }
    }

    private fun sendEvent(eventName: String) {
        logEvent(eventName, Constants.Firebase.AnalyticsCategory.TUTORIAL)
    }

    override fun setScreenName(): String = SCREEN_NAME
}
