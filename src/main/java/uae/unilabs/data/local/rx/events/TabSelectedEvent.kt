package uae.unilabs.data.local.rx.events

/**
 * Tab indices are not in display order: results is 1, exams 2, profile 4, and 3 matches no check.
 */
data class TabSelectedEvent(val tab: Int) {
    fun isHomeTab() = tab == 0
    fun isExamsTab() = tab == 2
    fun isResultsTab() = tab == 1
    fun isProfileTab() = tab == 4
}
