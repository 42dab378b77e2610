/*
 * Full-screen viewer that opens a PDF from a content Uri passed in the intent and draws one page
 * at a time into a zoomable image. onCreate reads the Uri, then setupUI wires the previous, next
 * and back buttons and starts the PdfRenderer. pageIndex is the shared state: the buttons change
 * it, and showCurrentPage and updateControls read it. The descriptor, the renderer and the open
 * page are held as fields and are all closed in onDestroy. A missing Uri or descriptor finishes
 * the screen with RESULT_OK, and an IOException shows an error dialog first.
 */
package uae.unilabs.ui.results.details.report

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.TextView
import java.io.IOException
import uae.unilabs.R
import uae.unilabs.base.BaseActivityNoPresenter
import uae.unilabs.views.ToolbarIconView
import uae.unilabs.views.ZoomableImageView
import uae.unilabs.views.dialog.OptionsDialog

class ExamReportDetailsActivity : BaseActivityNoPresenter() {

    /**
     * Non-null only after the descriptor opened; page checks treat a null renderer as zero pages.
     */
    private var pdfRenderer: PdfRenderer? = null
    private var parcelFileDescriptor: ParcelFileDescriptor? = null
    /**
     * Kept so it can be closed on the next render or in stopRenderer.
     */
    private var currentPage: PdfRenderer.Page? = null
    private var examReportUri: Uri? = null
    /**
     * Zero-based; the page label shows it plus one.
     */
    private var pageIndex = 0

    override fun setScreenName() = SCREEN_NAME

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_exam_report_details)

        // Null when the extra is absent, and then startRenderer finishes the screen.
        examReportUri = intent?.extras?.get(EXTRA_REPORT_URI) as Uri?
        setupUI()
    }

    override fun onDestroy() {
        stopRenderer()
        super.onDestroy()
    }

    private fun setupUI() {
        findViewById<ToolbarIconView>(R.id.previousPage).setOnClickListener {
            if (pageIndex > 0) {
                pageIndex--
                updateControls()
                showCurrentPage()
            }
        }

        findViewById<ToolbarIconView>(R.id.nextPage).setOnClickListener {
            // With 3 pages, next works only from index 0 and 1, because 2 + 1 < 3 is false; with
            // no renderer the count is 0, so nothing happens.
            if (pageIndex + 1 < (pdfRenderer?.pageCount ?: 0)) {
                pageIndex++
                updateControls()
                showCurrentPage()
            }
        }

        findViewById<ToolbarIconView>(R.id.backButton).setOnClickListener {
            onBackPressed()
        }

        startRenderer()
    }

    private fun startRenderer() {
        if (examReportUri != null) {
            try {
                // Opened read-only, and the descriptor stays open while pdfRenderer reads from it,
                // so it is closed only in stopRenderer.
                parcelFileDescriptor = contentResolver.openFileDescriptor(examReportUri!!, "r")
                if (parcelFileDescriptor != null) {
                    pdfRenderer = PdfRenderer(parcelFileDescriptor!!)
                    showCurrentPage()
                } else {
                    // When no descriptor is returned, the screen closes with RESULT_OK instead of
                    // showing an error.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            } catch (ex: IOException) {
                // Opening the descriptor or building the PdfRenderer can throw IOException; the
                // screen stays open until the user confirms this dialog.
                val error = OptionsDialog.newInstance()
                    .setTitle(getString(R.string.error_generic_title))
                    .setMessage(getString(R.string.error_generic_message))
                    .configurePositiveButton(getString(android.R.string.ok)) {
                        // Deletes the content behind the Uri before finishing with RESULT_OK, as
                        // the other exit paths do.
                        contentResolver.delete(examReportUri!!, null, null)
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                error.show(supportFragmentManager)
            }
        } else {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Stops the PDF renderer.
     */
    private fun stopRenderer() {
        // Closed in order page, renderer, descriptor, because the page belongs to the renderer and
        // the renderer reads from the descriptor.
        currentPage?.close()
        pdfRenderer?.close()
        parcelFileDescriptor?.close()
    }

    /**
     * Shows the current page.
     */
    private fun showCurrentPage() {
        pdfRenderer?.let { pdfRenderer ->
            if (pdfRenderer.pageCount <= pageIndex) {
                // Stops before openPage when the index is past the end, which also covers a PDF
                // with zero pages.
                return
            }
            // Close the current page before opening another one.
            currentPage?.close()
            // Use `openPage` to open a specific page in PDF.
            currentPage = pdfRenderer.openPage(pageIndex) ?: return
            // Every page is drawn into a fixed 1344 x 1920 bitmap; with a null transform, render
            // scales the page to fill it whatever the page's own size.
            val bitmap = Bitmap.createBitmap(REPORT_DETAILS_WIDTH, REPORT_DETAILS_HEIGHT, Bitmap.Config.ARGB_8888)
            // Important: the destination bitmap must be ARGB (not RGB).
            currentPage?.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            // Display the page
            findViewById<ZoomableImageView>(R.id.pdfView).setImageBitmap(bitmap)
            updateControls()
        }
    }

    private fun updateControls() {
        val pageCount = pdfRenderer?.pageCount ?: 0
        // INVISIBLE keeps each button's space in the toolbar when it is hidden.
        findViewById<ToolbarIconView>(R.id.previousPage).visibility = if (pageIndex > 0) View.VISIBLE else View.INVISIBLE
        findViewById<ToolbarIconView>(R.id.nextPage).visibility = if (pageIndex + 1 < pageCount) View.VISIBLE else View.INVISIBLE
        // Shows a one-based position: index 0 of 4 pages passes 1 and 4 to the format string.
        findViewById<TextView>(R.id.page).text = getString(R.string.exam_result_details_current_page, pageIndex + 1, pageCount)
    }

    companion object {
        private const val EXTRA_REPORT_URI = "extra_report_uri"
        private const val SCREEN_NAME = "ExamReportScreen"

        private const val REPORT_DETAILS_WIDTH = 1344
        private const val REPORT_DETAILS_HEIGHT = 1920

        /**
         * Get an intent to start [ExamReportDetailsActivity]
         * @param report exam report to be opened
         * @param context the base context
         * @return an intent to start [ExamReportDetailsActivity]
         */
        fun getIntent(context: Context, report: Uri): Intent {
            val intent = Intent(context, ExamReportDetailsActivity::class.java)
            // Stored as a Parcelable extra under the same key that onCreate reads back.
            intent.putExtra(EXTRA_REPORT_URI, report)
            return intent
        }
    }
}
