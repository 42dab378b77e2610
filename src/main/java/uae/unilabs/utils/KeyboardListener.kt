/*
 * Reports soft keyboard open and close changes for an activity by checking, on each global layout
 * of its content view, whether the keyboard is open, and calls the callback only when that differs
 * from the last seen state. Constructing it registers both a lifecycle observer and the layout
 * listener; the layout listener is removed on pause.
 */
package uae.unilabs.utils

import android.view.View
import android.view.ViewTreeObserver
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import uae.unilabs.utils.extension.isKeyboardOpen

class KeyboardListener(
    activity: AppCompatActivity,
    private val onKeyboardVisibilityChanged: (isOpen: Boolean) -> Unit
) : LifecycleObserver {
    private val rootView: View = activity.findViewById(android.R.id.content)
    private val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
        // Starts false, so a keyboard that is already open at the first layout is reported once as
        // opened.
        private var isKeyboardVisible = false

        override fun onGlobalLayout() {
            val isKeyboardOpen = activity.isKeyboardOpen(rootView)
            if (isKeyboardOpen != isKeyboardVisible) {
                onKeyboardVisibilityChanged(isKeyboardOpen)
                isKeyboardVisible = isKeyboardOpen
            }
        }
    }

    init {
        activity.lifecycle.addObserver(this)
        registerKeyboardListener()
    }

    private fun registerKeyboardListener() {
        rootView.viewTreeObserver.addOnGlobalLayoutListener(listener)
    }

    private fun unregisterKeyboardListener() {
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }

    @OnLifecycleEvent(value = Lifecycle.Event.ON_PAUSE)
    fun onLifecyclePause() {
        unregisterKeyboardListener()
    }
}
