/*
 * Shows captured network exchanges as a scrolling list and lets the user open one in a full dialog
 * or share it as plain text. onCreate inflates the view binding and then runs setupUI, which sets
 * up the toolbar and gives the adapter a newest-first list plus two callbacks. The adapter calls
 * openDialog when a row is tapped and shareResponse when its share control is tapped.
 * shareResponse builds a labelled text report and offers it through the system chooser. The
 * binding must be assigned in onCreate before setupUI reads it.
 */
package cr.legend.internal.networklogger

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import cr.legend.internal.networklogger.databinding.ActivityNetworkLoggerBinding
import cr.legend.internal.networklogger.model.NetworkLogModel
import cr.legend.internal.networklogger.utils.NetworkLogHandler
import cr.legend.internal.networklogger.utils.dialog.NetworkLogFullDialog
import java.util.Locale
import okhttp3.Headers

internal class NetworkLoggerActivity : AppCompatActivity() {

  /**
   * Declared lateinit, so reading it before onCreate assigns it throws
   * UninitializedPropertyAccessException.
   */
  private lateinit var binding: ActivityNetworkLoggerBinding

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = ActivityNetworkLoggerBinding.inflate(layoutInflater)
    setContentView(binding.root)
    setupUI()
  }

  override fun onSupportNavigateUp(): Boolean {
    // The toolbar's up arrow behaves like the back key; returning true marks the navigation as
    // handled.
    onBackPressed()
    return true
  }

  private fun setupUI() {
    title = getString(R.string.title_network_logger)
    setSupportActionBar(binding.toolbar)
    // Shows the up arrow, whose taps arrive at onSupportNavigateUp.
    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setDisplayShowHomeEnabled(true)
    // The list is laid out top to bottom, and the adapter gets a reversed copy taken once here, so
    // logs captured while the screen is open only appear after it is recreated.
    val manager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
    binding.logsList.layoutManager = manager
    // Newest logs are shown first
    binding.logsList.adapter =
      NetworkLogsListAdapter(
        NetworkLogHandler.networkLogsList.reversed(),
        { networkLog -> openDialog(networkLog) },
        { networkLogContent -> shareResponse(networkLogContent) }
      )
  }

  private fun openDialog(networkLog: NetworkLogModel) {
    // The dialog receives the same model instance the tapped row was bound to.
    NetworkLogFullDialog.newInstance().setNetworkLog(networkLog).show(supportFragmentManager)
  }

  private fun shareResponse(networkLogContent: NetworkLogModel) {
    val response = networkLogContent.response
    val request = networkLogContent.request
    val stringBuilder = StringBuilder()
    // Report order is code, method, URL, request headers, response headers, request body, then
    // response body. Labels come from string resources, so the text follows the device language. A
    // 404 response, for example, starts with the code label followed by ": 404".
    stringBuilder.append(getString(R.string.label_response_code) + ": ")
    stringBuilder.append(response.code.toString())
    // Locale.ROOT keeps upper-casing independent of the device locale, so "get" always becomes
    // "GET", even under a Turkish locale where default rules would produce a dotted capital I.
    stringBuilder.append(
      "\n" + getString(R.string.label_method) + ": " + request.method.uppercase(Locale.ROOT)
    )
    stringBuilder.append("\n" + getString(R.string.label_endpoint) + ": " + request.url)
    stringBuilder.append("\n" + getString(R.string.label_request_headers) + ":\n")
    fillHeadersInfo(stringBuilder, request.headers)
    stringBuilder.append("\n" + getString(R.string.label_response_headers) + ":\n")
    fillHeadersInfo(stringBuilder, response.headers)
    // A null body is written as an empty section rather than the word "null".
    stringBuilder
      .append("\n" + getString(R.string.label_request_body) + ":\n")
      .append(networkLogContent.requestBody ?: "")
      .append("\n" + getString(R.string.label_response) + ":\n")
      .append(networkLogContent.responseBody ?: "")
    try {
      val shareIntent = Intent(Intent.ACTION_SEND)
      shareIntent.type = "text/plain"
      shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_report))
      shareIntent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString())
      // createChooser makes the system show the app picker every time instead of reusing a default
      // app.
      startActivity(Intent.createChooser(shareIntent, getString(R.string.share_report)))
    } catch (e: ActivityNotFoundException) {
      // If no installed app accepts ACTION_SEND text, the exception is logged and a long toast
      // tells the user.
      e.printStackTrace()
      Toast.makeText(
          this@NetworkLoggerActivity,
          R.string.error_message_no_apps_to_share,
          Toast.LENGTH_LONG
        )
        .show()
    }
  }

  private fun fillHeadersInfo(stringBuilder: StringBuilder, headers: Headers) {
    // Each header goes on its own line and ends with "\n". Because the next section label also
    // starts with "\n", a blank line separates the sections. When there are no headers, nothing is
    // appended here.
    for (i in 0 until headers.size) {
      stringBuilder.append(headers.name(i)).append(": ").append(headers.value(i)).append("\n")
    }
  }

  companion object {
    /**
     * The returned explicit intent carries no extras, because the screen reads its data from
     * NetworkLogHandler.
     */
    fun getIntent(context: Context): Intent {
      return Intent(context, NetworkLoggerActivity::class.java)
    }
  }
}
