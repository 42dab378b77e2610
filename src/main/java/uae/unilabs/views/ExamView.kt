/*
 * Fills an exam list item from an ExamBody: the name (with a default), a date built from examDate
 * and prefDate, a unit name and fixed icons. The QR icon and the status row depend on two flags.
 * Incomplete exams show "scheduled" when isExamScheduled is true, and "waiting for result"
 * otherwise.
 */
package uae.unilabs.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import kotlinx.android.synthetic.main.view_exam.view.*
import uae.unilabs.R
import uae.unilabs.data.model.ExamBody
import uae.unilabs.utils.extension.convertFromApiToExamsListFormat
import uae.unilabs.utils.extension.gone
import uae.unilabs.utils.extension.visible

/**
 * A representation of an exam
 */
class ExamView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

  init {
    LayoutInflater.from(context).inflate(R.layout.view_exam, this, true)
  }

  fun configureView(exam: ExamBody) {
    // A null or empty exam name falls back to the default item name.
    examType.text = exam.examName?.takeIf { it.isNotEmpty() }
        ?: context.getString(R.string.exams_item_default_name)
    qrCodeIcon.visibility = if (exam.isExamScheduled) View.VISIBLE else View.GONE
    // The preferred date is passed together with the exam date, so the formatter can use both when
    // building the text.
    val date = exam.examDate.convertFromApiToExamsListFormat(exam.prefDate)
    if (date.isNotEmpty()) {
      examDate.text = date
      examDate.visible()
    } else {
      examDate.gone()
    }
    // Completed exams hide the whole status row. Every other exam shows it with the text chosen
    // below.
    if (exam.isExamCompleted) {
      examStatusContainer.gone()
    } else {
      examStatusContainer.visible()
      examStatus.setText(if (exam.isExamScheduled) {
        R.string.exams_item_status_scheduled
      } else {
        R.string.exams_item_status_waiting_for_result
      })
      examStatusIcon.setImageResource(R.drawable.ic_covid)
    }
    //TODO icon somehow
    examIcon.setImageResource(R.drawable.ic_covid)
    // The unit name is assigned as given, with no fallback.
    unitName.text = exam.unitName
  }
}
