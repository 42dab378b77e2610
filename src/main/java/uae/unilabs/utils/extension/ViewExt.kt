/*
 * Null-tolerant view helpers: a typed fragment lookup for a pager, an app bar collapse ratio,
 * text-change callbacks, an animated constraint change, coloured click targets built from
 * annotated string spans, a keyboard hide with a completion callback, child inflation and flipper
 * page selection. Most return early or give a neutral value when the receiver is null, and the
 * helpers share no state.
 */
package uae.unilabs.utils.extension

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.text.Annotation
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannedString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import android.widget.ViewFlipper

import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.fragment.app.FragmentPagerAdapter
import androidx.transition.TransitionManager
import androidx.viewpager.widget.ViewPager

import com.google.android.material.appbar.AppBarLayout

/**
 * Returns null when the pager, its adapter or the item is missing, when the adapter is not a
 * FragmentPagerAdapter, or when the item is not an instance of type; isInstance is false for null,
 * so a plain let is enough.
 */
fun <T> ViewPager?.getFragmentItem(position: Int, type: Class<out T>): T? {
    return (this?.adapter as? FragmentPagerAdapter)?.getItem(position).let { fragment ->
        if (type.isInstance(fragment))
            @Suppress("UNCHECKED_CAST") // Suppress is safe because of isInstance check
            fragment as T
        else
            null
    }
}

fun AppBarLayout?.getScrollRatio(verticalOffset: Int): Float {
    return if (this == null) {
        0.0f
    } else {
        // verticalOffset is zero or negative as the bar collapses, so negating it gives a ratio
        // rising from 0 toward 1; for example, an offset of -150 with a total scroll range of 300
        // gives 0.5.
        verticalOffset * -1f / totalScrollRange
    }
}

/**
 * Each action defaults to an empty lambda and can be passed as null to skip that event; only the
 * text reaches the actions, while the position and count arguments are dropped, and every call
 * adds another watcher.
 */
fun EditText?.setTextChangeActions(
    afterTextChangedAction: ((Editable?) -> Unit)? = {},
    beforeTextChangedAction: ((CharSequence?) -> Unit)? = {},
    onTextChangedAction: ((CharSequence?) -> Unit)? = {}
) {
    this ?: return
    addTextChangedListener(object : TextWatcher {

        override fun afterTextChanged(s: Editable?) {
            afterTextChangedAction?.invoke(s)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            beforeTextChangedAction?.invoke(s)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            onTextChangedAction?.invoke(s)
        }
    })
}

fun ConstraintLayout?.applyConstraintSet(constraintSet: ConstraintSet?) {
    this ?: return
    constraintSet ?: return
    // Posting defers the change to the view's message queue, and beginDelayedTransition must run
    // before applyTo so the transition records the current layout and animates toward the new
    // constraints.
    post {
        TransitionManager.beginDelayedTransition(this)
        constraintSet.applyTo(this)
    }
}

fun TextView?.makeLinks(@StringRes textResId: Int, @ColorRes colorResId: Int, vararg links: Pair<String, View.OnClickListener?>) {
    this ?: return
    // The resource must carry markup so that getText returns a SpannedString; a plain string makes
    // this cast throw.
    val spannedString = context.getText(textResId) as SpannedString
    val spannableString = SpannableString(spannedString)
    for (annotation in spannedString.getSpans(0, spannedString.length, Annotation::class.java)) {
        // Each annotation's value is matched against the first element of the pairs; annotations
        // with no match stay unstyled, and when keys are duplicated the first pair wins.
        links.find { it.first == annotation.value }?.let {
            val clickListener = it.second
            val linkClickableSpan = object : ClickableSpan() {
                override fun updateDrawState(textPaint: TextPaint) {
                    textPaint.isUnderlineText = false
                }

                override fun onClick(view: View) {
                    clickListener?.onClick(view)
                }
            }
            spannableString.setSpan(
                linkClickableSpan, spannedString.getSpanStart(annotation),
                spannedString.getSpanEnd(annotation), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannableString.setSpan(
                ForegroundColorSpan(this.context.getColorWithId(colorResId)),
                spannedString.getSpanStart(annotation), spannedString.getSpanEnd(annotation),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
    text = spannableString
    // The transparent highlight hides the tap highlight, and LinkMovementMethod is needed so the
    // clickable spans receive taps.
    highlightColor = Color.TRANSPARENT
    movementMethod = LinkMovementMethod.getInstance()
}

fun View?.hideKeyboard(onKeyboardHidden: () -> Unit) {
    this ?: return
    // An unfocused view gets its callback at once, with no hide request.
    if (isFocused) {
        val isKeyboardHiding =
            (context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)?.run {
                hideSoftInputFromWindow(
                    windowToken, 0,
                    object : ResultReceiver(Handler()) {
                        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                            // The callback runs once the keyboard is hidden, also when it was
                            // already hidden; the result codes for a shown keyboard never call it.
                            if (resultCode == InputMethodManager.RESULT_HIDDEN || resultCode == InputMethodManager.RESULT_UNCHANGED_HIDDEN) {
                                onKeyboardHidden()
                            }
                        }
                    })
            } ?: false
        // When there is no input method manager, or the hide request reports false, the receiver
        // is not relied on and the callback runs directly.
        if (!isKeyboardHiding) {
            onKeyboardHidden()
        }
    } else {
        onKeyboardHidden()
    }
}

fun ViewGroup.inflateLayoutOnParent(@LayoutRes layoutRes: Int): View {
    // attachToRoot is false, so the parent only supplies layout params and the caller must add the
    // returned view itself.
    return LayoutInflater.from(context).inflate(layoutRes, this, false)
}

fun ViewFlipper?.showChildAtIndex(index: Int) {
    this ?: return
    if (displayedChild != index) {
        displayedChild = index
    }
}
