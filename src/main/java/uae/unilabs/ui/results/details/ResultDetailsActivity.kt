/*
 * Shows one exam result passed in the launch intent and lets the user open, share or download its
 * PDF report, open an images report link, rename the exam and reach customer support. The
 * presenter fetches the report body and the images report, and the results come back through the
 * contract's View callbacks. ReportDownloadHelper saves the body and reports progress along the
 * way. The openReport flag, set by the report or share button before a download, decides whether
 * the finished file is opened or shared. If no result was passed, or no file is saved and the
 * result is not downloadable, the flipper shows its error child.
 */
package uae.unilabs.ui.results.details

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import kotlinx.android.synthetic.main.activity_result_details.*
import okhttp3.ResponseBody
import org.koin.android.ext.android.getDefaultScope
import org.koin.core.parameter.parametersOf
import uae.unilabs.R
import uae.unilabs.base.BaseActivity
import uae.unilabs.data.model.ExamResultModel
import uae.unilabs.data.model.ImagesReportModel
import uae.unilabs.data.remote.network.RetrofitException
import uae.unilabs.ui.profile.support.CustomerSupportActivity
import uae.unilabs.ui.results.details.report.ExamReportDetailsActivity
import uae.unilabs.ui.results.report.ReportDownloadHelper
import uae.unilabs.utils.BuildUtils
import uae.unilabs.utils.extension.areAllPermissionsGranted
import uae.unilabs.utils.extension.convertFromApiToExamDetailsFormat
import uae.unilabs.utils.extension.getPermissionsResultCallback
import uae.unilabs.utils.extension.onPermissionDenied
import uae.unilabs.utils.extension.openUrl
import uae.unilabs.utils.extension.showChildAtIndex
import uae.unilabs.views.dialog.ExamNameDialog

class ResultDetailsActivity : BaseActivity<ResultDetailsContract.View, ResultDetailsContract.Presenter>(),
    ResultDetailsContract.View {

    companion object {
        private const val SCREEN_NAME = "ExamResultsDetailsScreen"
        private const val EXTRA_RESULT = "extra_result"
        private const val RESULT_DETAILS_CONTENT_INDEX = 0
        private const val RESULT_DETAILS_ERROR_VIEW_INDEX = 1
        private val STORAGE_PERMISSIONS = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        /**
         * Builds the launch intent, with the result stored as an extra under EXTRA_RESULT;
         * onCreate reads it back with getParcelable.
         */
        fun getIntent(context: Context, examResult: ExamResultModel): Intent {
            return Intent(context, ResultDetailsActivity::class.java).apply {
                putExtra(EXTRA_RESULT, examResult)
            }
        }
    }

    /**
     * Stays null when the intent carried no result, in which case setupUI shows the error view and
     * the rename dialog starts from an empty name.
     */
    var result: ExamResultModel? = null
    /**
     * Only the report button sets this to true before a download. The share button clears it, and
     * so does opening the downloaded file, while onEndAction reads it to choose between opening
     * and sharing.
     */
    private var openReport: Boolean = false

    private val reportDownloadHelper by lazy {
        ReportDownloadHelper(this)
    }

    /**
     * One launcher serves both buttons; a grant opens the file when it is saved and starts the
     * download otherwise, and openReport decides which denial text is shown.
     */
    private val storagePermissionsCallback =
        getPermissionsResultCallback(onPermissionsGranted = {
            if (reportDownloadHelper.examReportFileExists()) openReport() else startDownload()
        }, onPermissionsDenied = {
            onPermissionDenied(
                message = if (openReport) R.string.permissions_exam_result_open else R.string.permissions_exam_result_download,
                permission = STORAGE_PERMISSIONS,
                onShowAction = { requestStoragePermissions() }
            )
        })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        result = intent?.extras?.getParcelable(EXTRA_RESULT)
        // The helper's file name is configured here, before setupUI asks the helper whether the
        // report file exists.
        reportDownloadHelper.configureFileName(result)
        setContentView(R.layout.activity_result_details)
        // The images report is requested only when the result has a studyId, and
        // onImagesReportReceived then reveals its row.
        result?.studyId?.let { presenter?.getImagesReport(it) }
        setupUI()
    }

    override fun createPresenter(): ResultDetailsContract.Presenter =
        getDefaultScope().get<ResultDetailsPresenter> { parametersOf(this) }

    override fun handleNoInternetConnectionError() {
        showGenericNetworkErrorMessage()
    }

    override fun handleError(exception: RetrofitException?) {
        showGenericErrorMessage(exception?.serverErrorMessage)
    }

    override fun onReportReceived(report: ResponseBody) {
        // The progress label is shown at 0 percent before the helper's first update arrives.
        progressPercentage.text =
            getString(R.string.exam_result_progress_percentage, 0)
        progressPercentage.visibility = View.VISIBLE
        downloadProgress.visibility = View.VISIBLE
        reportDownloadHelper.downloadReport(
            report = report,
            onUpdateAction = ::updateProgress,
            onEndAction = {
                if (openReport) {
                    // Reset before opening, so the next download started from the report button
                    // has to set it again.
                    openReport = false
                    openReport()
                } else {
                    shareReport()
                }
                downloadProgress.visibility = View.GONE
                progressPercentage.visibility = View.GONE
            },
            onErrorAction = {
                downloadProgress.visibility = View.GONE
                progressPercentage.visibility = View.GONE
                logError(it)
                showGenericErrorMessage()
            })
    }

    override fun onImagesReportReceived(imagesReport: ImagesReportModel) {
        imagesReportContainer.visibility = View.VISIBLE
        imagesReportContainer.setOnClickListener {
            openUrl(imagesReport.url)
        }
        imagesReportDivider.visibility = View.VISIBLE
    }

    private fun setupUI() {
        if (result == null) {
            viewFlipper.showChildAtIndex(RESULT_DETAILS_ERROR_VIEW_INDEX)
        } else {
            resultIcon.setImageResource(R.drawable.ic_covid)
            // Falls back to the default specialty text when the name is null or empty.
            titleLabel.text =
                if (!result?.name.isNullOrEmpty()) result?.name ?: "" else getString(R.string.exam_result_default_specialty)
            subtitleLabel.text =
                result?.createdDate.convertFromApiToExamDetailsFormat()
            // The report and share buttons get listeners only when the file is already saved or
            // the result is downloadable; otherwise the error child replaces the content.
            if (reportDownloadHelper.examReportFileExists() || result!!.downloadable == true) {
                reportContainer.setOnClickListener {
                    // A saved file opens directly. Otherwise the flag is set so that the download
                    // ends by opening the file rather than sharing it.
                    if (reportDownloadHelper.examReportFileExists()) onOpenReportClicked()
                    else {
                        openReport = true
                        onDownloadReportClicked()
                    }
                }
                shareContainer.setOnClickListener {
                    if (reportDownloadHelper.examReportFileExists()) shareReport()
                    else {
                        // A download from this button shares the file, whatever an earlier one
                        // from the report button left in the flag.
                        openReport = false
                        onDownloadReportClicked()
                    }
                }
            } else {
                viewFlipper.showChildAtIndex(RESULT_DETAILS_ERROR_VIEW_INDEX)
            }
        }
        customerSupportContainer.setOnClickListener { startActivity(CustomerSupportActivity.getIntent(this)) }
        editButton.setOnClickListener {
            // Confirming updates the title at once and asks the presenter to store the custom
            // name; with no result, only the label changes.
            ExamNameDialog.newInstance(result?.name ?: "").setConfirmButtonAction {
                titleLabel.text = it
                result?.let { exam -> presenter?.updateExamName(exam, it) }
            }.show(supportFragmentManager)
        }
        backButton.setOnClickListener { onBackPressed() }
    }

    private fun updateProgress(totalSize: Double, downloadSize: Double) {
        // Percentage of bytes received over the total, truncated by toInt; for example, 512.0 of
        // 2048.0 gives 25.
        val progress = ((downloadSize / totalSize) * 100).toInt()
        progressPercentage.text =
            getString(R.string.exam_result_progress_percentage, progress)
        downloadProgress.progress = progress
    }

    private fun onOpenReportClicked() {
        // From Q on, reports are saved through MediaStore, which needs no storage permission.
        if (BuildUtils.isQMinVersion() || areAllPermissionsGranted(STORAGE_PERMISSIONS)) openReport()
        else requestStoragePermissions()
    }

    private fun onDownloadReportClicked() {
        // Uses the same version and permission gate as opening, and a denied request ends in the
        // shared callback above.
        if (BuildUtils.isQMinVersion() || areAllPermissionsGranted(STORAGE_PERMISSIONS)) startDownload()
        else requestStoragePermissions()
    }

    /**
     * Opens the saved report in the in-app viewer, or shows the generic error when the helper has
     * no current URI.
     */
    private fun openReport() {
        val reportUri = reportDownloadHelper.getCurrentUri()
        if (reportUri != null) {
            startActivity(
                ExamReportDetailsActivity.getIntent(
                    this,
                    reportUri
                )
            )
        } else showGenericErrorMessage()
    }

    private fun startDownload() {
        // The presenter fetches the report body, which returns through onReportReceived; a missing
        // id is sent as an empty string.
        presenter?.loadResultDetails(result?.id ?: "")
    }

    /**
     * Both buttons share this launcher, so the grant handler checks for an existing file instead
     * of knowing which button asked.
     */
    private fun requestStoragePermissions(): Unit =
        storagePermissionsCallback.launch(STORAGE_PERMISSIONS)

    /**
     * Hands the saved PDF to any app that accepts ACTION_SEND and grants it read access to the
     * URI. A failure to start the intent, or a missing URI, shows the generic error.
     */
    private fun shareReport() {
        val reportUri = reportDownloadHelper.getCurrentUri()
        if (reportUri != null) try {
            val sendIntent = Intent().apply {
                action = Intent.ACTION_SEND
                type = "application/pdf"
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                putExtra(Intent.EXTRA_STREAM, reportUri)
            }
            startActivity(sendIntent)
        } catch (exception: Exception) {
            showGenericErrorMessage()
        } else showGenericErrorMessage()
    }

    override fun setScreenName(): String = SCREEN_NAME
}
