/*
 * Shows a feedback form inside a scroll view: three rating icons act as a single-choice group, and
 * a comment box counts down the characters left. Tapping an icon records its rating, and every
 * text change refreshes the counter. Both paths recheck the send button, which is enabled only
 * when a rating is chosen and the comment fits the limit. The host registers a callback that
 * receives the rating and the comment text, and calls stopLoadingState to clear the button's
 * loading state.
 */
package uae.unilabs.views

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.NestedScrollView
import uae.unilabs.R
import uae.unilabs.utils.extension.getColorWithId

class UserFeedbackView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : NestedScrollView(context, attrs, defStyleAttr) {

  /**
   * Empty until a rating icon is tapped, and enableSendButton treats empty as no rating chosen, so
   * send stays disabled.
   */
  private var selectedFeedback = ""

  init {
    // The layout must be inflated before setupUI runs, because every findViewById call below
    // expects these child views to exist.
    LayoutInflater.from(context).inflate(R.layout.view_user_feedback, this, true)
    overScrollMode = OVER_SCROLL_NEVER
    isVerticalScrollBarEnabled = false
    isHorizontalScrollBarEnabled = false
    setupUI()
  }

  private fun setupUI() {
    // Starts the counter at the full limit, so it shows 400 before any typing.
    updateMissingCharactersText(FEEDBACK_INPUT_MAX_CHARACTERS)

    // Each icon listener activates its own icon, deactivates the other two and stores its rating,
    // so only one icon is ever active.
    findViewById<ImageView>(R.id.badFeedback).setOnClickListener {
      findViewById<ImageView>(R.id.badFeedback).isActivated = true
      findViewById<ImageView>(R.id.okFeedback).isActivated = false
      findViewById<AppCompatImageView>(R.id.goodFeedback).isActivated = false
      selectedFeedback = FEEDBACK_BAD
      enableSendButton()
    }

    findViewById<ImageView>(R.id.okFeedback).setOnClickListener {
      findViewById<ImageView>(R.id.badFeedback).isActivated = false
      findViewById<ImageView>(R.id.okFeedback).isActivated = true
      findViewById<AppCompatImageView>(R.id.goodFeedback).isActivated = false
      selectedFeedback = FEEDBACK_OK
      enableSendButton()
    }

    findViewById<AppCompatImageView>(R.id.goodFeedback).setOnClickListener {
      findViewById<ImageView>(R.id.badFeedback).isActivated = false
      findViewById<ImageView>(R.id.okFeedback).isActivated = false
      findViewById<AppCompatImageView>(R.id.goodFeedback).isActivated = true
      selectedFeedback = FEEDBACK_GOOD
      enableSendButton()
    }

    // Keep the parent scroll view from stealing touches while the input is being touched.
    findViewById<EditText>(R.id.feedbackInput).setOnTouchListener { view, event ->
      view?.parent?.requestDisallowInterceptTouchEvent(true)

      // Masking drops the pointer-index bits, so the parent gets its touches back once the finger
      // lifts.
      if (event != null && event.action and MotionEvent.ACTION_MASK == MotionEvent.ACTION_UP) {
        view?.parent?.requestDisallowInterceptTouchEvent(false)
      }

      // Returning false leaves the event unconsumed, so the EditText still handles focus, cursor
      // and selection itself.
      false
    }

    findViewById<EditText>(R.id.feedbackInput).addTextChangedListener(object : TextWatcher {
      override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
      override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
      override fun afterTextChanged(s: Editable?) {
        // Example: a 410-character comment gives 400 - 410 = -10, which is shown in red and
        // disables send.
        updateMissingCharactersText(FEEDBACK_INPUT_MAX_CHARACTERS - s.toString().length)
      }
    })

    // Starting disabled matches the empty rating, which enableSendButton would also give at this
    // point.
    findViewById<ShadowBlurButton>(R.id.sendButton).isEnabled = false
  }

  private fun enableSendButton() {
    // A comment of exactly 400 characters is still allowed, but 401 disables the button.
    findViewById<ShadowBlurButton>(R.id.sendButton).isEnabled = selectedFeedback.isNotEmpty()
      && findViewById<EditText>(R.id.feedbackInput).text.toString().length <= FEEDBACK_INPUT_MAX_CHARACTERS
  }

  private fun updateMissingCharactersText(value: Int) {
    findViewById<TextView>(R.id.missingCharacters).text = context.getString(
      R.string.user_feedback_comment_remaining_characters,
      value
    )
    findViewById<TextView>(R.id.missingCharacters).setTextColor(
      getColorWithId(
        context,
        when (value < 0) {
          // A negative count means the comment is over the limit.
          true -> R.color.red
          else -> R.color.lightGray
        }
      )
    )
    // Every counter update also rechecks the send button, so typing past the limit or deleting
    // back under it toggles the button at once.
    enableSendButton()
  }

  /**
   * Sends the rating constant and the raw comment text, which may be empty, to the callback on
   * each tap of the send button.
   */
  fun setSendButtonClickListener(listener: (String, String) -> Unit) {
    findViewById<ShadowBlurButton>(R.id.sendButton).setOnClickListener {
      listener(
        selectedFeedback,
        findViewById<EditText>(R.id.feedbackInput).text.toString()
      )
    }
  }

  /**
   * Passes false to the send button's changeLoadingStatus.
   */
  fun stopLoadingState() {
    findViewById<ShadowBlurButton>(R.id.sendButton)?.changeLoadingStatus(false)
  }

  companion object {
    private const val FEEDBACK_OK = "OK"
    private const val FEEDBACK_BAD = "BAD"
    private const val FEEDBACK_GOOD = "GOOD"
    /**
     * Shared by the counter and the send check, so changing it moves both limits together.
     */
    private const val FEEDBACK_INPUT_MAX_CHARACTERS = 400
  }

}
