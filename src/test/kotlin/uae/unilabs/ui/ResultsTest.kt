/*
 * Tests the results tab and a result's details screen against the stub server. The tab test covers
 * custom names, paging on scroll, pull to refresh, and the not-verified and guest states after the
 * view is rebuilt. The details test renames a result and downloads its PDF report into the fake
 * Downloads provider. It then opens and shares that report, and opens the viewer link of a result
 * with images. The nested provider stands in for MediaStore's collection: the app inserts a row by
 * display name, finds it again by querying that name, and writes the file through openFile into
 * the cache folder the test reads.
 */
package uae.unilabs.ui

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import uae.unilabs.R
import uae.unilabs.data.model.ExamResultModel
import uae.unilabs.ui.results.ResultsFragment
import uae.unilabs.ui.results.details.ResultDetailsActivity
import uae.unilabs.ui.results.details.report.ExamReportDetailsActivity
import uae.unilabs.views.InputView
import uae.unilabs.views.dialog.ExamNameDialog

@RunWith(RobolectricTestRunner::class)
class ResultsTest : ServerTest() {

    // A short screen, so that the four results of the seed patient scroll.
    @Config(qualifiers = "w360dp-h320dp")
    @Test
    fun resultsTabNamesResultsAsksForTheNextPageOnScrollRefreshesAndShowsGuestAndNotVerifiedStates() {
        // The returned profile is kept so that the final check can mark it unverified and publish
        // it.
        val user = signIn()
        publishCatalogue()
        // A custom name stored on the phone for one result, which the list must show in place of
        // the server's name.
        users.addCustomExam(ExamResultModel(id = "R24-0001873", customName = "My cholesterol"))
        val fragment = host(ResultsFragment.newInstance())
        val view = fragment.requireView()
        val list = view.findViewById<RecyclerView>(R.id.examResultsList)
        // The adapter counts five items, while only the first four rows are read as results below.
        waitFor("the results") { list.adapter?.itemCount == 5 }
        assertEquals(
            listOf("Vitamin D (25-OH)", "Chest X-ray", "My cholesterol", "Complete blood count"),
            (0 until 4).map { list.row(it).findViewById<TextView>(R.id.resultType).text.toString() }
        )
        // Row 2 is the renamed result; its intent extra carries both the server's specialty and
        // the local custom name.
        list.attachedRow(2).performClick()
        val opened = nextStarted(fragment.requireActivity()).getParcelableExtra<ExamResultModel>("extra_result")!!
        assertEquals(listOf("Clinical Laboratory", "My cholesterol"), listOf(opened.specialtyName, opened.customName))

        // On the short screen, scrolling far past the end reaches the bottom, which asks for page
        // 2 exactly once; the count stays 5, so that page adds nothing.
        list.scrollBy(0, 10_000)
        waitFor("the next page") { requests("reports?page=2&pageSize=100").size == 1 }
        assertEquals(5, list.adapter?.itemCount)

        // pull() calls the refresh listener directly; the reload asks for page 1 again, which
        // makes two such requests in the log.
        view.findViewById<SwipeRefreshLayout>(R.id.refreshLayout).pull()
        waitFor("the reload") { requests("reports?page=1&pageSize=100").size == 2 }

        // The tab's view made again (as from the back stack) still follows the session.
        fragment.parentFragmentManager.beginTransaction().detach(fragment).commitNow()
        // Detaching and attaching destroys and rebuilds the fragment's view while the fragment
        // itself stays, so the new view has to follow session changes again.
        fragment.parentFragmentManager.beginTransaction().attach(fragment).commitNow()
        idle()
        assertNotVerifiedAndGuestStates(fragment, user)
    }

    @Test
    fun resultDetailsRenameTheResultDownloadTheReportThenOpenOrShareItAndOpenTheImagesReport() {
        signIn()
        publishCatalogue()
        // Registered under MediaStore's authority, so the app's writes to the Downloads collection
        // reach the provider below.
        Robolectric.setupContentProvider(Downloads::class.java, MediaStore.AUTHORITY)
        val fragment = host(ResultsFragment.newInstance())
        val list = fragment.requireView().findViewById<RecyclerView>(R.id.examResultsList)
        waitFor("the results") { list.adapter?.itemCount == 5 }
        // The row is found by its text because it may not be attached at a known position; the
        // details screen is launched from the intent the click started.
        list.attachedRow(text = "Lipid profile").performClick()
        val activity = launch(ResultDetailsActivity::class.java, nextStarted(fragment.requireActivity()))
        val title = activity.findViewById<TextView>(R.id.titleLabel)
        assertEquals("Lipid profile", title.text)

        // Renamed here, stored on the phone and shown in the list.
        activity.findViewById<View>(R.id.editButton).performClick()
        val rename = activity.supportFragmentManager.dialog<ExamNameDialog>().requireView()
        rename.findViewById<InputView>(R.id.examName).type("Cholesterol 2024")
        rename.findViewById<View>(R.id.confirmButton).performClick()
        idle()
        assertEquals("Cholesterol 2024", title.text)
        assertEquals("Cholesterol 2024", users.getCustomExamNames().single { it.id == "R24-0001873" }.name)
        // The fragment behind the details screen updates its row too, and the renamed result is
        // still at position 2.
        assertTrue("Cholesterol 2024" in list.attachedRow(2).texts())

        // The report: downloaded from the server, then opened in the viewer; once saved, shared.
        activity.findViewById<View>(R.id.reportContainer).performClick()
        idle()
        val viewer = nextStarted(activity)
        assertEquals(ExamReportDetailsActivity::class.java.name, viewer.component?.className)
        val report = viewer.getParcelableExtra<Uri>("extra_report_uri")!!
        // The first four bytes of the provider's cache file for the viewer's URI must be the PDF
        // header.
        assertEquals("%PDF", String(Downloads.file(app, report).readBytes().copyOf(4)))
        activity.findViewById<View>(R.id.shareContainer).performClick()
        val share = nextStarted(activity)
        assertEquals(listOf(Intent.ACTION_SEND, "application/pdf"), listOf(share.action, share.type))
        assertEquals(report, share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        // There is only one PDF request in all, because sharing reuses the file already saved
        // instead of downloading it again.
        assertEquals(1, requests("reports?pdf=true").size)

        // A result with images: its viewer link opens in the browser.
        val images = launch(
            ResultDetailsActivity::class.java,
            ResultDetailsActivity.getIntent(app, users.getUserExamResults(1, 10).blockingGet().single { it.studyId != null })
        )
        // A result with a study id shows an images report entry on its details screen.
        idle()
        images.findViewById<View>(R.id.imagesReportContainer).performClick()
        val browser = nextStarted(images)
        assertEquals(Intent.ACTION_VIEW, browser.action)
        // The browser link carries the result's study id in its query.
        assertTrue(browser.dataString!!.startsWith("https://pacs.example/viewer?study=88231"))
    }

    /** The system's Downloads collection, which Robolectric lacks: rows found by name, files in the cache. */
    class Downloads : ContentProvider() {
        /**
         * Display names in insert order; a row's id is its index plus one, so the first insert
         * gets id 1.
         */
        private val names = ArrayList<String>()

        override fun onCreate() = true

        /**
         * values must hold a display name; the returned URI is the collection URI with the new
         * 1-based id appended.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            names += values!!.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)
            return ContentUris.withAppendedId(uri, names.size.toLong())
        }

        /**
         * Only the first selection argument is compared, against every stored name; each match
         * yields a row with its id, so a name inserted twice gives two rows.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.MediaColumns._ID)).apply {
                names.forEachIndexed { index, name -> if (name == args?.firstOrNull()) addRow(arrayOf(index + 1L)) }
            }

        /**
         * MODE_CREATE is added to whatever mode is asked for, so a first write to a new id creates
         * the file instead of failing.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(context!!, uri), ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)

        /**
         * Every URI is reported as a PDF, the only type these tests store.
         */
        override fun getType(uri: Uri) = "application/pdf"
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0

        companion object {
            /**
             * The file is named after the URI's last segment, which is the row id, inside a
             * downloads folder of the cache that is created on first use.
             */
            fun file(context: android.content.Context, uri: Uri) =
                File(File(context.cacheDir, "downloads").apply { mkdirs() }, uri.lastPathSegment!!)
        }
    }
}
