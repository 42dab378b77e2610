/*
 * Wraps any list payload with a type flag that separates header rows from content rows.
 */
package uae.unilabs.ui.exams

data class RecyclerViewItem(
    val content: Any,
    val type: Type
) {

    enum class Type {
        CONTENT,
        HEADER
    }

    fun isHeader() = type == Type.HEADER
    fun isContentItem() = type == Type.CONTENT
}
