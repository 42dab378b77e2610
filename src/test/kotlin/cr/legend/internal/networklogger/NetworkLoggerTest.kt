/*
 * Checks the network logger end to end in one Robolectric test. It sends two OkHttp calls through
 * NetworkLoggerInterceptor to a MockWebServer, one of them gzipped, and checks the captured
 * bodies. It then opens the logs screen with a long press on NetworkLogView and checks the row
 * order, the full-log dialog and the share report. Finally it calls NetworkLogHandler.addReport
 * from four threads at once. The shared list NetworkLogHandler.networkLogsList is cleared before
 * each test, so every count starts from zero.
 */
package cr.legend.internal.networklogger

import android.app.Activity
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import cr.legend.internal.networklogger.network.NetworkLoggerInterceptor
import cr.legend.internal.networklogger.utils.NetworkLogHandler
import cr.legend.internal.networklogger.utils.dialog.NetworkLogFullDialog
import cr.legend.internal.networklogger.views.NetworkLogView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import okio.GzipSink
import okio.buffer
import java.util.concurrent.Callable
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
// A plain application: UnilabsApplication starts Koin, and a second start in the same run throws.
@org.robolectric.annotation.Config(application = android.app.Application::class)
class NetworkLoggerTest {

    private val server = MockWebServer()

    @Before
    fun setUp() {
        NetworkLogHandler.networkLogsList.clear()
        server.start()
    }

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun capturesRequestsAndShowsThemNewestFirst() {
        val client = OkHttpClient.Builder().addInterceptor(NetworkLoggerInterceptor()).build()
        // The 201 code and the X-Plain header show up again later in the shared report.
        server.enqueue(MockResponse().setResponseCode(201).setHeader("X-Plain", "yes").setBody("{\"plain\":true}"))
        // use closes the gzip sink, which writes the gzip trailer, so the buffer holds a complete
        // stream.
        val zipped = Buffer().also { sink -> GzipSink(sink).buffer().use { it.writeUtf8("{\"zipped\":true}") } }
        // No code is set, so MockResponse answers 200, which the dialog check expects.
        server.enqueue(MockResponse().setHeader("Content-Encoding", "gzip").setBody(zipped))

        val first = client.newCall(
            Request.Builder().url(server.url("/first")).header("X-Trace", "7")
                .post("{\"name\":\"x\"}".toRequestBody("application/json".toMediaType())).build()
        ).execute()
        // Reading the body here shows the interceptor left the response body still readable.
        assertEquals("{\"plain\":true}", first.body!!.string())
        // Asking for gzip ourselves keeps OkHttp from unzipping before the interceptor sees it.
        client.newCall(Request.Builder().url(server.url("/second")).header("Accept-Encoding", "gzip").build())
            .execute().close()

        val logs = NetworkLogHandler.networkLogsList
        // The list keeps calls in the order they were made: index 0 is /first and index 1 is
        // /second.
        assertEquals(2, logs.size)
        assertEquals("{\"name\":\"x\"}", logs[0].requestBody)
        assertEquals("{\"plain\":true}", logs[0].responseBody)
        assertEquals("{\"zipped\":true}", logs[1].responseBody)

        // The logger opens from a long press on its view in a debuggable app.
        val app = RuntimeEnvironment.getApplication()
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        NetworkLogView(host).performLongClick()
        // The logs screen is found from the intent the long press started, so the test never names
        // its class.
        val intent = shadowOf(host).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(intent.component!!.className) as Class<out Activity>
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get() as AppCompatActivity

        val list = activity.findViewById<RecyclerView>(R.id.logsList)
        // The RecyclerView is measured and laid out by hand; until then childCount is 0, and 4000
        // px is tall enough for both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        assertEquals(2, list.childCount)
        // The screen shows the newest first, so child 0 holds logs[1], the /second call.
        val newest = list.getChildAt(0)
        assertTrue(newest.findViewById<TextView>(R.id.endpoint).text.endsWith("/second"))
        assertTrue(list.getChildAt(1).findViewById<TextView>(R.id.endpoint).text.endsWith("/first"))

        // A tap on a row opens the full log.
        newest.performClick()
        // Idling the main looper runs the pending fragment transaction, so findFragmentByTag finds
        // the dialog.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("NetworkLogFullDialog") as NetworkLogFullDialog
        val dialogView = dialog.requireView()
        assertEquals("200", dialogView.findViewById<TextView>(R.id.responseCode).text.toString())
        assertEquals("{\"zipped\":true}", dialogView.findViewById<TextView>(R.id.response).text.toString())

        // Share sends a chooser around a plain-text report of the row's log.
        list.getChildAt(1).findViewById<TextView>(R.id.share).performClick()
        // Child 1 is the /first log, so the report carries 201, POST, both headers and both
        // bodies.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra(String) is deprecated from API 33, but it still returns the wrapped
        // intent here.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val report = send.getStringExtra(Intent.EXTRA_TEXT)!!
        listOf("Response code: 201", "Method: POST", "Endpoint: " + server.url("/first"), "X-Plain: yes",
            "X-Trace: 7", "{\"name\":\"x\"}", "{\"plain\":true}").forEach {
            assertTrue("report lacks $it:\n$report", report.contains(it))
        }

        // OkHttp's threads log at the same time, and every log is kept.
        val threads = Executors.newFixedThreadPool(4)
        // All four threads wait on the latch, so their adds overlap as much as possible.
        val start = CountDownLatch(1)
        (1..4).map { threads.submit(Callable { start.await(); repeat(20_000) { NetworkLogHandler.addReport(logs[0]) } }) }
            .also { start.countDown() }.forEach { it.get() }
        threads.shutdown()
        // 80,002 is the 2 earlier logs plus 4 threads × 20,000 adds, so no concurrent add was
        // lost.
        assertEquals(80_002, logs.size)
    }
}
