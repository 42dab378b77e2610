/*
 * Routes an incoming deep link by the first path segment of its URI. The segments recovery,
 * refresh and notifications each open MainActivity with CLEAR_TOP, adding SINGLE_TOP except for
 * refresh. The new intent carries the link URI and the incoming extras. Refresh also publishes
 * BackgroundEvent(true) on RxBus first. The activity finishes in onResume, so it closes right
 * after routing whether or not a route matched.
 */
package uae.unilabs.ui.deeplinking

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import uae.unilabs.data.local.rx.RxBus
import uae.unilabs.data.local.rx.events.BackgroundEvent
import uae.unilabs.ui.main.MainActivity
import uae.unilabs.utils.extension.makeStatusBarTransparent

/**
 * Deep linking activity
 * The logic for this should be: receive intent -> validate -> redirect where need to
 */
class DeepLinkingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        validateIntent()
    }

    override fun onResume() {
        super.onResume()
        // Finishing here rather than in onCreate lets validateIntent start MainActivity before
        // this activity closes.
        finish()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Runs routing again because a reused instance receives the new link here instead of in
        // onCreate; the new intent replaces the stored one, which validateIntent reads.
        setIntent(intent)
        validateIntent()
    }

    private fun validateIntent() {
        intent?.data?.run deepLink@{
            val segments = this.pathSegments

            if (segments.isNullOrEmpty()) {
                return
            }

            var newIntent: Intent? = null
            // Any other first segment leaves newIntent null, so nothing is started. Later segments
            // are ignored, so /notifications/42 routes the same as /notifications.
            when (segments.first()) {
                "recovery" -> {
                    newIntent = MainActivity
                        .getIntent(this@DeepLinkingActivity)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
                "refresh" -> {
                    // Published before MainActivity is started. Unlike the other routes, refresh
                    // omits FLAG_ACTIVITY_SINGLE_TOP, so with a standard launch mode an existing
                    // MainActivity is recreated instead of receiving onNewIntent.
                    RxBus.publish(BackgroundEvent(true))
                    newIntent = MainActivity
                        .getIntent(this@DeepLinkingActivity)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                "notifications" -> {
                    newIntent = MainActivity
                        .getIntent(this@DeepLinkingActivity)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                }
            }

            newIntent?.run {
                // this@deepLink is the incoming Uri, not the activity, so the full original link
                // is forwarded.
                data = this@deepLink
                intent.let {
                    // Copies the incoming intent's extras; when there are none, an empty Bundle is
                    // added.
                    val extras = it?.extras ?: Bundle()
                    putExtras(extras)
                }
                startActivity(this)
            }
        }
    }
}
