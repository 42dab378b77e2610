package uae.unilabs.utils

import android.text.Editable
import android.text.TextWatcher

/**
 * TextWatcher whose subclasses implement only onTextChanged; the other two callbacks do nothing.
 */
abstract class TextChangeListener : TextWatcher {

    /**
     * Overriding members stay open, so a subclass can still replace either no-op.
     */
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
    }
}
