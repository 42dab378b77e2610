/*
 * A RecyclerView adapter that renders each captured exchange as one row of text fields and passes
 * taps to the host through two callbacks. The list is fixed at construction, and getItemCount and
 * onBindViewHolder index straight into it. onCreateViewHolder always produces a
 * ResponseViewHolder, which looks up its views once. bind then fills those views from a
 * NetworkLogModel and re-registers both click listeners for the item now shown.
 */
package cr.legend.internal.networklogger

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cr.legend.internal.networklogger.model.NetworkLogModel
import okhttp3.Headers

internal class NetworkLogsListAdapter(
  private val networkLogs: List<NetworkLogModel>,
  private val onResponseClicked: (NetworkLogModel) -> Unit,
  private val onShareResponseClicked: (NetworkLogModel) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
  /**
   * Returns the size of the list passed at construction; nothing here changes the list, so no
   * notify calls are made.
   */
  override fun getItemCount(): Int {
    return networkLogs.size
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return ResponseViewHolder(
      LayoutInflater.from(parent.context).inflate(R.layout.item_logs_list, parent, false)
    )
  }

  /**
   * The safe cast skips binding for any other holder type, although onCreateViewHolder only
   * creates ResponseViewHolder.
   */
  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    (holder as? ResponseViewHolder)?.bind(networkLogs[position])
  }

  private inner class ResponseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * These view lookups run once per holder, not on every bind.
     */
    private val responseText: TextView = itemView.findViewById(R.id.response)
    private val requestBodyText: TextView = itemView.findViewById(R.id.requestBody)
    private val method: TextView = itemView.findViewById(R.id.method)
    private val requestHeadersText: TextView = itemView.findViewById(R.id.requestHeaders)
    private val responseHeadersText: TextView = itemView.findViewById(R.id.responseHeaders)
    private val responseCode: TextView = itemView.findViewById(R.id.responseCode)
    private val endpoint: TextView = itemView.findViewById(R.id.endpoint)
    private val share: TextView = itemView.findViewById(R.id.share)

    /**
     * For example, headers A: 1 and B: 2 produce "A: 1\nB: 2". An empty header set produces an
     * empty string, which clears any text left over from a recycled row.
     */
    private fun fillHeadersInfo(headersText: TextView, headers: Headers) {
      val stringBuilder = StringBuilder()
      for (i in 0 until headers.size) {
        stringBuilder.append(headers.name(i)).append(": ").append(headers.value(i))
        // No line break after the last header
        if (i + 1 != headers.size) {
          stringBuilder.append("\n")
        }
      }
      headersText.text = stringBuilder.toString()
    }

    fun bind(networkLogContent: NetworkLogModel) {
      val response = networkLogContent.response
      val request = networkLogContent.request
      responseCode.text = response.code.toString()
      // The method is shown as recorded, whereas the share report upper-cases it.
      method.text = request.method
      endpoint.text = request.url.toString()
      fillHeadersInfo(responseHeadersText, response.headers)
      fillHeadersInfo(requestHeadersText, request.headers)
      responseText.text = networkLogContent.responseBody ?: ""
      requestBodyText.text = networkLogContent.requestBody ?: ""
      // Both listeners are replaced on every bind, so a recycled row reports the item it currently
      // shows rather than an earlier one.
      share.setOnClickListener { onShareResponseClicked.invoke(networkLogContent) }
      itemView.setOnClickListener { onResponseClicked.invoke(networkLogContent) }
    }
  }
}
