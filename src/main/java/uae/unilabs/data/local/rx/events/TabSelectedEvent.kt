/*
 * Holds a selected tab index and checks it against the home, exams, results and profile tab
 * constants.
 */
package uae.unilabs.data.local.rx.events

import uae.unilabs.utils.Constants

data class TabSelectedEvent(val tab: Int) {
    val isHomeTab get() = tab == Constants.Values.TAB_HOME
    val isExamsTab get() = tab == Constants.Values.TAB_EXAMS
    val isResultsTab get() = tab == Constants.Values.TAB_RESULTS
    fun isProfileTab() = tab == Constants.Values.TAB_PROFILE
}
