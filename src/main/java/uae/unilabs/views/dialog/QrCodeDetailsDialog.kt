/*
 * Shows a full-screen dialog with a QR code image and its code text, with screen brightness at
 * maximum. The code text travels in the arguments bundle, while the bitmap is held in a plain
 * field set through setQrCodeImage. The chain is newInstance, then setQrCodeImage, then show, all
 * before the view is built. Every dismiss path allows state loss.
 */
package uae.unilabs.views.dialog

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import uae.unilabs.R
import uae.unilabs.utils.extension.getColorWithId
import uae.unilabs.views.ToolbarIconView

class QrCodeDetailsDialog : DialogFragment() {
    companion object {
        private const val BUNDLE_EXTRA_QR_CODE = "bundle_extra_qr_code"
        private const val TAG = "QrCodeDetailsDialog"

        /**
         * The string saved here is read back in onViewCreated; if it is missing, the text view
         * shows an empty string.
         */
        fun newInstance(qrCode: String) = QrCodeDetailsDialog().apply {
            val bundle = Bundle()
            bundle.putString(BUNDLE_EXTRA_QR_CODE, qrCode)
            arguments = bundle
        }
    }

    private var qrCode: Bitmap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set in onCreate, before the dialog is created, for the full-screen
        // theme to apply.
        setStyle(STYLE_NORMAL, R.style.DialogFullScreen)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val color = requireContext().getColorWithId(R.color.appBackground)
        dialog?.window?.setBackgroundDrawable(ColorDrawable(color))
        // Window features must be requested before the dialog's content is set, which happens
        // after onCreateView.
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return inflater.inflate(R.layout.dialog_qr_code_details, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        dialog?.window?.run {
            val lp = attributes
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            attributes = lp
        }

        val qrCodeNumber = requireView().findViewById<TextView>(R.id.qrCodeNumber)
        qrCodeNumber.text = arguments?.getString(BUNDLE_EXTRA_QR_CODE).orEmpty()

        val image = requireView().findViewById<ImageView>(R.id.qrCodeImage)
        // If setQrCodeImage was never called, this passes null and the image view stays empty.
        image.setImageBitmap(qrCode)

        requireView().findViewById<ToolbarIconView>(R.id.closeButton).setOnClickListener {
            dismissAllowingStateLoss()
        }
        // Back presses and outside touches are ignored, so the close button is the only way out.
        isCancelable = false
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.run {
            val lp = attributes
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            attributes = lp
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // This commits even after the host has saved its state, so showing the dialog late does
        // not throw.
        manager.beginTransaction().add(this, tag).commitAllowingStateLoss()
    }

    override fun onCancel(dialog: DialogInterface) {
        dismissAllowingStateLoss()
    }

    override fun dismiss() {
        dismissAllowingStateLoss()
    }

    /**
     * This returns the dialog so the call can be chained after newInstance.
     */
    fun setQrCodeImage(image: Bitmap): QrCodeDetailsDialog {
        qrCode = image
        return this
    }

    fun show(manager: FragmentManager) {
        show(manager, TAG)
    }
}
