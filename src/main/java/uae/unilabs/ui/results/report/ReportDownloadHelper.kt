/*
 * Saves a PDF report from a network response body into the public Downloads folder and remembers
 * the Uri of that file. configureFileName must run before examReportFileExists or downloadReport,
 * because both the lookup and the write use the name it builds. Either step stores the file's Uri
 * in examUri, which getCurrentUri returns afterwards. On Android Q and newer, everything goes
 * through the MediaStore Downloads collection. On older versions, a File is written directly and
 * exposed through FileProvider from Nougat on, or as a plain file Uri before that.
 */
package uae.unilabs.ui.results.report

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.core.content.FileProvider
import okhttp3.ResponseBody
import uae.unilabs.R
import uae.unilabs.data.model.ExamResultModel
import uae.unilabs.utils.BuildUtils
import uae.unilabs.utils.extension.convertFromApiToFileNameFormat
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream

class ReportDownloadHelper(
    private val activity: Activity
) {
    private val contentResolver: ContentResolver = activity.contentResolver
    private val packageName: String = activity.packageName
    /**
     * Stays null until examReportFileExists finds the file or getOutputStream creates it, and is
     * overwritten by each later call.
     */
    private var examUri: Uri? = null
    private var fileName = ""

    /**
     * Returns whether a download with the current fileName is already present. On the older branch
     * examUri is set even when this returns false, so the Uri points at the place the file would
     * be written.
     */
    fun examReportFileExists(): Boolean {
        var exists: Boolean
        if (BuildUtils.isQMinVersion()) {
            val selection = MediaStore.MediaColumns.DISPLAY_NAME + "=?"
            val selectionArgs = arrayOf(fileName)
            val cursor = contentResolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                null,
                selection,
                selectionArgs,
                null
            )
            // moveToFirst is false on an empty result, so no match gives false; only the first
            // matching row is used.
            exists = cursor != null && cursor.moveToFirst()
            if (exists && cursor != null) {
                val id = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
                // If the query gives no _ID column, no Uri can be built, so the file is treated as
                // absent.
                if (id >= 0) {
                    examUri = ContentUris.withAppendedId(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        cursor.getLong(id)
                    )
                } else exists = false
            }
            cursor?.close()
        } else {
            val file = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                fileName
            )
            // From Nougat on, file Uris cannot be handed to other apps, so a content Uri from the
            // app's FileProvider authority is used instead.
            examUri = if (BuildUtils.isNougatMinVersion())
                FileProvider.getUriForFile(activity, "${packageName}.fileprovider", file)
            else Uri.fromFile(file)
            exists = file.exists()
        }

        return exists
    }

    /**
     * Copies the body in 4096-byte chunks and calls onUpdateAction(total, downloadedSoFar) after
     * each chunk. For example, a 10000-byte body reports 4096, 8192 and 10000, then 10000 once
     * more. Any exception, including one thrown while closing, goes to onErrorAction.
     */
    fun downloadReport(
        report: ResponseBody,
        onUpdateAction: (Double, Double) -> Unit,
        onEndAction: () -> Unit,
        onErrorAction: (e: Exception) -> Unit
    ) {
        var outputStream: OutputStream? = null
        var inputStream: InputStream? = null
        try {
            val fileReader = ByteArray(4096)
            // contentLength is -1 when the server sends no length, and that value is then passed
            // as the total.
            val fileSize = report.contentLength().toDouble()
            var fileSizeDownloaded = 0L

            inputStream = report.byteStream()
            // When this is null, bytes are still read and counted but nothing is written.
            outputStream = getOutputStream()

            while (true) {
                val read = inputStream.read(fileReader)

                if (read == -1) {
                    break
                }

                outputStream?.write(fileReader, 0, read)
                fileSizeDownloaded += read

                onUpdateAction(fileSize, fileSizeDownloaded.toDouble())
            }
            // Reports the full size as downloaded once the loop ends.
            onUpdateAction(fileSize, fileSize)
            // onEndAction runs before the flush and the closes, so a failure there is reported
            // after the end callback has already run.
            onEndAction()
            outputStream?.flush()
        } catch (e: Exception) {
            onErrorAction(e)
        } finally {
            try {
                inputStream?.close()
                outputStream?.close()
            } catch (e: Exception) {
                onErrorAction(e)
            }
        }
    }

    /**
     * On Q and newer, each call inserts a new Downloads row with a PDF mime type and opens it
     * read-write. It returns null if the insert gives no Uri.
     */
    private fun getOutputStream(): OutputStream? {
        var outputStream: OutputStream? = null
        if (BuildUtils.isQMinVersion()) {
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf")
                put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
            }

            val insertUri =
                contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)

            if (insertUri != null) {
                examUri = insertUri
                val pfd: ParcelFileDescriptor? =
                    contentResolver.openFileDescriptor(examUri!!, "rw")
                outputStream = FileOutputStream(pfd?.fileDescriptor)
            }
        } else {
            val file = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                fileName
            )
            examUri = if (BuildUtils.isNougatMinVersion())
                FileProvider.getUriForFile(
                    activity,
                    "${packageName}.fileprovider",
                    file
                )
            else
                Uri.fromFile(file)

            outputStream = FileOutputStream(file)
        }

        return outputStream
    }

    /**
     * Builds "<converted date>_<name>_<id>.pdf". A null or empty name uses the default specialty
     * string, and a null exam gives id 0. For example, the name "Blood" with id 42 gives
     * "<date>_Blood_42.pdf".
     */
    fun configureFileName(exam: ExamResultModel?) {
        fileName = exam?.createdDate.convertFromApiToFileNameFormat() + "_" + (
                if (exam?.name.isNullOrEmpty()) activity.getString(R.string.exam_result_default_specialty) else exam?.name
                ) + "_" + (exam?.id ?: 0) + ".pdf"
    }

    fun getCurrentUri(): Uri? {
        return examUri
    }
}
