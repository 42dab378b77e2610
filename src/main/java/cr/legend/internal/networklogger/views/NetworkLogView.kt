/*
 * Every long-click listener set on this view is wrapped: the caller's listener runs first, and
 * then the app's debuggable flag decides whether the network logger screen opens.
 */
package cr.legend.internal.networklogger.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.util.AttributeSet
import android.view.View
import cr.legend.internal.networklogger.NetworkLoggerActivity

/**
 * A view that opens the network logger on long press when the app is debuggable.
 */
@SuppressLint("ViewConstructor")
class NetworkLogView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    init {
        // Installs the wrapper at construction, so a long press works even when no caller sets a
        // listener.
        setOnLongClickListener { true }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun setOnLongClickListener(l: OnLongClickListener?) {
        super.setOnLongClickListener { v ->
            l?.onLongClick(v)
            if (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
                context.startActivity(NetworkLoggerActivity.getIntent(context))
            }
            // Consumes the event whatever the inner listener returned, and passing null still
            // keeps the wrapper in place.
            true
        }
    }
}
