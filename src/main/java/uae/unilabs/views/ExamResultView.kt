/*
 * Renders a single exam result row. configureView tags the view with the result id, writes the
 * name and formatted creation date, and sets a fixed icon. updateName can also be called on its
 * own to refresh just the label.
 */
package uae.unilabs.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import kotlinx.android.synthetic.main.view_exam_result.view.*
import uae.unilabs.R
import uae.unilabs.data.model.ExamResultModel
import uae.unilabs.utils.extension.convertFromApiToResultsListFormat
import uae.unilabs.utils.extension.gone
import uae.unilabs.utils.extension.visible

/**
 * A representation of an exam result
 */
class ExamResultView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

  init {
    LayoutInflater.from(context).inflate(R.layout.view_exam_result, this, true)
  }

  fun configureView(result: ExamResultModel) {
    // The tag stores the result id, so code holding only the view can work out which result it
    // shows.
    tag = result.id
    updateName(result)
    val date = result.createdDate.convertFromApiToResultsListFormat()
    // The date is shown only when formatting gives non-empty text. Calling visible() brings back a
    // date hidden by an earlier call.
    if (date.isNotEmpty()) {
      resultDate.text = date
      resultDate.visible()
    } else {
      resultDate.gone()
    }
    //todo get icon somehow
    resultIcon.setImageResource(R.drawable.ic_covid)
  }

  fun updateName(result: ExamResultModel) {
    // A null or empty name falls back to the default specialty string.
    resultType.text = result.name?.takeIf { it.isNotEmpty() }
        ?: context.getString(R.string.exam_result_default_specialty)
  }
}
