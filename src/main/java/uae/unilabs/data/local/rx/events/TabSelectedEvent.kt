package uae.unilabs.data.local.rx.events

/**
 * Tab indices are not in display order: results is 1, exams 2, profile 4, and 3 matches no check.
 */
data class TabSelectedEvent(val tab: Int) {
    val isHomeTab get() = tab == 0
    val isExamsTab get() = tab == 2
    val isResultsTab get() = tab == 1
    fun isProfileTab() = tab == 4
}
