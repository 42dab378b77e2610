/*
 * Shows one stored network log in a full-screen dialog: method, URL, status code, both header sets
 * and both body texts. Callers create it with newInstance, hand over the log through
 * setNetworkLog, which returns the same dialog, and then call show, so the log is already in place
 * when onViewCreated fills the views. Showing, dismissing and cancelling all allow state loss, so
 * they do not throw once the host's state has been saved.
 */
package cr.legend.internal.networklogger.utils.dialog

import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import cr.legend.internal.networklogger.databinding.DialogNetworkLogFullBinding
import cr.legend.internal.networklogger.model.NetworkLogModel
import okhttp3.Headers

/**
 * full report for a network operation
 * (request, response, body, headers, etc)
 */
class NetworkLogFullDialog : DialogFragment() {

    /**
     * Kept only in this field and not in the fragment arguments, so it does not survive the
     * fragment being recreated.
     */
    private var networkLog: NetworkLogModel? = null

    private lateinit var binding: DialogNetworkLogFullBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DialogNetworkLogFullBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(binding) {
            okButton.setOnClickListener { dismiss() }

            // Without a log the OK button still works, but the text views keep their inflated
            // content.
            val responseData = networkLog?.response ?: return
            val requestData = networkLog?.request ?: return
            responseCode.text = responseData.code.toString()
            method.text = requestData.method
            endpoint.text = requestData.url.toString()
            fillHeadersInfo(responseHeaders, responseData.headers)
            fillHeadersInfo(requestHeaders, requestData.headers)
            requestBody.text = networkLog?.requestBody ?: ""
            response.text = networkLog?.responseBody ?: ""
        }
    }

    private fun fillHeadersInfo(headersText: TextView, headers: Headers) {
        val headersBuilder = StringBuilder()
        // Each header becomes "name: value", with newlines between entries and none after the
        // last, so two headers give "A: 1\nB: 2".
        headers.forEachIndexed { index, (first, second) ->
            headersBuilder.append("$first: $second")
            if (index + 1 != headers.size) headersBuilder.append("\n")
        }
        headersText.text = headersBuilder.toString()
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.run {
            attributes?.width = ViewGroup.LayoutParams.MATCH_PARENT
            attributes?.height = ViewGroup.LayoutParams.MATCH_PARENT
            // Assigning the attributes back to the window is what applies the new width and
            // height; changing the object alone does not.
            attributes = attributes
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        manager.beginTransaction()
                .add(this, tag)
                .commitAllowingStateLoss()
    }

    /**
     * Cancelling, by back press or by touching outside, also goes through the dismissal that
     * tolerates state loss.
     */
    override fun onCancel(dialog: DialogInterface) = dismissAllowingStateLoss()

    override fun dismiss() = dismissAllowingStateLoss()

    fun show(manager: FragmentManager) = show(manager, TAG)

    /**
     * Returns this dialog so the calls can chain, as in
     * newInstance().setNetworkLog(log).show(manager).
     */
    fun setNetworkLog(logToShow: NetworkLogModel) = this.also {
        networkLog = logToShow
    }

    companion object {
        private const val TAG = "NetworkLogFullDialog"

        fun newInstance() = NetworkLogFullDialog()
    }
}
