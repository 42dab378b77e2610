package uae.unilabs

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.server.StubServer

/**
 * The start: the app's host part of it. With the server replacement running, it launches the
 * activity that the manifest names for MAIN/LAUNCHER as a phone's launcher does, follows the
 * activities the app starts, prints the screen it lands on and saves it to target/screenshot.png.
 * Not a test (surefire's default includes skip it); run it with -Dtest=LaunchApp (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class LaunchApp {

    @Test
    fun launch() {
        // The server replacement must be listening before the app makes its first request.
        val server = StubServer.start()
        try {
            val app = RuntimeEnvironment.getApplication()
            // Before any activity starts, as at process start.
            makeManifestProviders(app)
            val launcherIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
            // single() throws unless the manifest names exactly one MAIN/LAUNCHER activity in this
            // package.
            val launcher = app.packageManager.queryIntentActivities(launcherIntent, 0).single().activityInfo
            // A start from outside an activity needs FLAG_ACTIVITY_NEW_TASK, as a launcher sets
            // it.
            var intent: Intent? = launcherIntent.setClassName(app, launcher.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            var previous: ActivityController<Activity>? = null
            while (intent != null) {
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<Activity>
                // As Android orders a hand-over: the old activity pauses, the new one is made and
                // resumed, then the old one stops and is destroyed only if it finished itself.
                previous?.pause()
                val controller = Robolectric.buildActivity(type, intent).setup()
                previous?.stop()?.let { if (it.get().isFinishing) it.destroy() }
                val activity = controller.get()
                println("Started ${type.name}")
                settle()
                // The splash moves on when its animation ends or on a tap: let it play, else tap.
                if (!activity.isFinishing && shadowOf(activity).peekNextStartedActivity() == null) {
                    activity.findViewById<View>(R.id.animation)?.let { println("Tapped the splash"); it.performClick() }
                }
                // The activity started last is the one on top.
                intent = shadowOf(activity).nextStartedActivity
                previous = controller
            }
            // The first intent is never null, so the loop runs at least once and previous is set.
            val screen = previous!!.get()
            val texts = mutableListOf<String>()
            fun collect(view: View) {
                // Hidden or fully transparent views, such as a faded-out banner, add no text.
                if (!view.isShown || view.alpha == 0f) return
                if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
                if (view is ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it)) }
            }
            val root = screen.window.decorView
            collect(root)
            println("Landed on ${screen.javaClass.name}")
            texts.forEach { println("  text: $it") }
            // At w360dp-h740dp-xhdpi (2 px per dp) the window is 720x1480 px.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // Relative to the working directory; outputStream does not create the target
            // directory, so it must already exist.
            val png = File("target/screenshot.png")
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot (${root.width}x${root.height}): ${png.absolutePath}")
        } finally {
            // Stopped even when the launch fails, so the server does not outlive the run.
            server.stop()
        }
    }

    companion object {
        /** Android makes the manifest's content providers when the process starts; Robolectric does not. */
        fun makeManifestProviders(app: Application) {
            // providers is null when the package declares none; GET_META_DATA fills each
            // ProviderInfo's meta-data for create().
            app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS or PackageManager.GET_META_DATA).providers?.forEach {
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildContentProvider(Class.forName(it.name) as Class<ContentProvider>).create(it)
            }
        }
    }

    // Lets the splash animation play and the server's answers reach the main thread.
    private fun settle() {
        // 30 rounds move the main looper's clock 3 s; the 20 ms sleeps, 600 ms in all, give
        // background threads real time to post their results.
        repeat(30) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }
}
