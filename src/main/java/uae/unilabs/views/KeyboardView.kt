/*
 * Inflates view_keyboard and wires every direct child of the four row layouts to send its clicks
 * to one of three callbacks, which do nothing until their setters replace them. TextView children
 * report their text as the key, and ImageView children report fingerprint or delete based on their
 * id. Each click handler reads the current lambda when the click happens, so listeners can be set
 * at any time after construction.
 */
package uae.unilabs.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import uae.unilabs.R

/**
 * Represents a keyboard unit for numeric and fingerprint usage.
 */
class KeyboardView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    private var onKeyClicked: (key: String) -> Unit = { _ -> }
    private var onFingerprintClicked: () -> Unit = {}
    private var onDeleteClicked: () -> Unit = {}

    init {
        LayoutInflater.from(context).inflate(R.layout.view_keyboard, this, true)
        findViewById<LinearLayout>(R.id.firstRow).setKeyClickListeners()
        findViewById<LinearLayout>(R.id.secondRow).setKeyClickListeners()
        findViewById<LinearLayout>(R.id.thirdRow).setKeyClickListeners()
        findViewById<LinearLayout>(R.id.fourthRow).setKeyClickListeners()
    }

    /**
     * A TextView child with text "7" calls onKeyClicked("7"). An ImageView with any id other than
     * fingerprint or delete, or a child of another type, still gets a click listener but does
     * nothing. The do-while runs only when the row has children.
     */
    private fun ViewGroup.setKeyClickListeners() {
        val childCount = childCount
        if (childCount > 0) {
            var index = 0
            do {
                val childView = getChildAt(index)
                childView.setOnClickListener {
                    if (childView is TextView) {
                        onKeyClicked.invoke(childView.text.toString())
                    } else if (childView is ImageView) {
                        if (childView.id == R.id.fingerprint) {
                            onFingerprintClicked.invoke()
                        } else if (childView.id == R.id.delete) {
                            onDeleteClicked.invoke()
                        }
                    }
                }
            } while (++index < childCount)
        }
    }

    fun hideFingerprintKey() {
        // INVISIBLE keeps the key's space in its row so the other keys do not shift, and disabling
        // it stops its clicks from firing.
        findViewById<ImageView>(R.id.fingerprint).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.fingerprint).isEnabled = false
    }

    fun setOnKeyClickedListener(listener: (key: String) -> Unit) {
        onKeyClicked = listener
    }

    fun setOnFingerprintClickedListener(listener: () -> Unit) {
        onFingerprintClicked = listener
    }

    fun setOnDeleteClickedListener(listener: () -> Unit) {
        onDeleteClicked = listener
    }
}
