/*
 * Builds the app's custom views directly on a bare FragmentActivity under Robolectric and checks
 * their visible state: a PinView fed by a KeyboardView, an InputView's error and clear states, the
 * date that ExamView shows, and the matrix with which ZoomableImageView fits a bitmap. XML
 * attributes are supplied through Robolectric's attribute-set builder. The key() helper finds a
 * keyboard key by its label across the four key rows.
 */
package uae.unilabs.views

import android.graphics.Bitmap
import android.graphics.Matrix
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import uae.unilabs.R
import uae.unilabs.data.model.ExamBody
import uae.unilabs.utils.extension.setTextChangeActions

@RunWith(RobolectricTestRunner::class)
// A plain application: UnilabsApplication starts Koin, and a second start in the same run throws.
@org.robolectric.annotation.Config(application = android.app.Application::class)
class ViewsTest {

    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()

    @Test
    fun pinViewTakesDigitsUpToItsLengthAndReportsCompletion() {
        // numberOfDigits caps the PIN at six characters, which the seventh key press below checks.
        val pinView = PinView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.numberOfDigits, "6").build())
        val keyboard = KeyboardView(activity)
        // The PIN screen joins them this way: keys append to the PIN, delete drops its last digit.
        keyboard.setOnKeyClickedListener { pinView.append(it) }
        keyboard.setOnDeleteClickedListener { pinView.text?.run { delete(length - 1, length) } }
        val completed = mutableListOf<String>()
        pinView.setTextChangeActions(afterTextChangedAction = { if (it?.length == 6) completed += it.toString() })

        "1234567".forEach { keyboard.key(it.toString()).performClick() }
        assertEquals("123456", pinView.text.toString())
        assertEquals(listOf("123456"), completed)

        // Deleting the last digit and typing 0 reaches six digits again, which gives the second
        // completion.
        keyboard.findViewById<View>(R.id.delete).performClick()
        keyboard.key("0").performClick()
        assertEquals("123450", pinView.text.toString())
        assertEquals(listOf("123456", "123450"), completed)

        // animateOnError also clears the entered digits.
        pinView.animateOnError()
        assertEquals("", pinView.text.toString())
    }

    @Test
    fun inputViewShowsAndClearsItsErrorStateAndGivesItsText() {
        val input = InputView(
            activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.hint, "E-mail")
                .addAttribute(R.attr.bottomText, "Needed for your reports")
                .addAttribute(R.attr.clearTextIcon, "true")
                .build()
        )
        val bottomMessage = input.findViewById<TextView>(R.id.inputBottomMessage)
        val clearIcon = input.findViewById<View>(R.id.clearIcon)
        assertEquals("E-mail", input.findViewById<TextInputLayout>(R.id.textInputLayout).hint.toString())
        assertEquals("Needed for your reports", bottomMessage.text.toString())

        input.changeStatus(true)
        assertEquals(ContextCompat.getColor(activity, R.color.red), bottomMessage.currentTextColor)
        input.changeStatus(false)
        assertEquals(ContextCompat.getColor(activity, R.color.lightGray), bottomMessage.currentTextColor)

        val typed = mutableListOf<String>()
        input.setTextChangeActions(afterTextChangedAction = { typed += it.toString() })
        // Setting the text fires the after-change action once and shows the clear icon, since the
        // field is no longer empty.
        input.text = "patient@mail.example"
        assertEquals("patient@mail.example", input.text)
        assertEquals(listOf("patient@mail.example"), typed)
        assertEquals(View.VISIBLE, clearIcon.visibility)

        clearIcon.performClick()
        assertEquals("", input.text)
        assertEquals(View.GONE, clearIcon.visibility)
    }

    @Test
    fun examRowShowsTheExamDateOrElseThePreferredDate() {
        val row = ExamView(activity)
        // The first examDate has the yyyy-MM-dd HH:mm form and is shown. The second has another
        // form, so the row falls back to prefDate (yyyyMMdd), which gives 01 Mar 2024.
        row.configureView(ExamBody(examDate = "2024-03-05 14:30", examTypeId = "101", unitId = 252, prefDate = "20240301"))
        assertEquals("05 Mar 2024", row.findViewById<TextView>(R.id.examDate).text)
        row.configureView(ExamBody(examDate = "Tue, 05 Mar 2024 14:30", examTypeId = "101", unitId = 252, prefDate = "20240301"))
        assertEquals("01 Mar 2024", row.findViewById<TextView>(R.id.examDate).text)
    }

    @Test
    fun zoomableImageFitsAnImageSetAfterItsFirstLayout() {
        val image = ZoomableImageView(activity)
        fun layOut() {
            val side = View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY)
            image.measure(side, side)
            image.layout(0, 0, 500, 500)
        }
        // The bitmap arrives after the first layout, so fitting must happen on a later layout. A
        // 1000×500 image fits a 500×500 view at scale min(500/1000, 500/500) = 0.5, which makes it
        // 500×250; centring it vertically gives (500 − 250) / 2 = 125.
        layOut()
        image.setImageBitmap(Bitmap.createBitmap(1000, 500, Bitmap.Config.ARGB_8888))
        layOut()
        val values = FloatArray(9).also { image.imageMatrix.getValues(it) }
        assertEquals(listOf(0.5f, 125f), listOf(values[Matrix.MSCALE_X], values[Matrix.MTRANS_Y]))
    }

    /**
     * The first TextView with that exact text, searching the rows in order; first throws
     * NoSuchElementException when no key matches.
     */
    private fun KeyboardView.key(label: String): View =
        listOf(R.id.firstRow, R.id.secondRow, R.id.thirdRow, R.id.fourthRow)
            .map { findViewById<ViewGroup>(it) }
            .flatMap { row -> (0 until row.childCount).map { row.getChildAt(it) } }
            .first { it is TextView && it.text.toString() == label }
}
