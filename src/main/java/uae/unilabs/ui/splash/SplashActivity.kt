/*
 * Splash screen that logs an app-open analytics event and plays a Lottie animation. It moves on to
 * MainActivity either when the animation ends or when the user taps it. Both triggers go through
 * skipSplash, which starts MainActivity and finishes this activity only once.
 */
package uae.unilabs.ui.splash

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.airbnb.lottie.LottieAnimationView
import com.google.firebase.analytics.FirebaseAnalytics
import uae.unilabs.R
import uae.unilabs.ui.main.MainActivity
import uae.unilabs.utils.Constants
import uae.unilabs.utils.extension.logAnalyticsEvent
import uae.unilabs.utils.extension.makeStatusBarTransparent

class SplashActivity : AppCompatActivity() {
    companion object {
        private const val EVENT_OPEN_APP = "OpenApp"
        private const val SCREEN_NAME = "SplashScreen"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        makeStatusBarTransparent()

        setContentView(R.layout.activity_splash)

        FirebaseAnalytics.getInstance(this).logAnalyticsEvent(
            SCREEN_NAME,
            EVENT_OPEN_APP,
            Constants.Firebase.AnalyticsCategory.NAVIGATION
        )

        findViewById<LottieAnimationView>(R.id.animation).addAnimatorListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator?) {
                super.onAnimationEnd(animation)

                skipSplash()
            }
        })

        findViewById<LottieAnimationView>(R.id.animation).setOnClickListener { skipSplash() }
    }

    /**
     * Removes the listeners so that an animation end after destroy does not try to start
     * MainActivity.
     */
    override fun onDestroy() {
        findViewById<LottieAnimationView>(R.id.animation).removeAllAnimatorListeners()
        super.onDestroy()
    }

    private fun skipSplash() {
        // The tap and the animation end can both fire. The first call finishes the activity, so a
        // later call sees isFinishing and returns.
        if (isFinishing) {
            return
        }
        
        startActivity(MainActivity.getIntent(this))

        finish()
    }
}
