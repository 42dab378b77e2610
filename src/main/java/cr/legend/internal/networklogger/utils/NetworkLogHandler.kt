package cr.legend.internal.networklogger.utils

import cr.legend.internal.networklogger.model.NetworkLogModel

/**
 * simple bridge to the network interceptor
 * just for storing network logs
 */
object NetworkLogHandler {

    /**
     * Entries are only ever added, so the list grows for the life of the process.
     */
    val networkLogsList = arrayListOf<NetworkLogModel>()

    fun addReport(log: NetworkLogModel) {
        networkLogsList.add(log)
    }
}
