package cr.legend.internal.networklogger.utils

import cr.legend.internal.networklogger.model.NetworkLogModel
import java.util.concurrent.CopyOnWriteArrayList

/**
 * simple bridge to the network interceptor
 * just for storing network logs
 */
object NetworkLogHandler {

    /**
     * Entries are only ever added, so the list grows for the life of the process. OkHttp's worker
     * threads add while the screen reads, so the list is a thread-safe one.
     */
    val networkLogsList = CopyOnWriteArrayList<NetworkLogModel>()

    fun addReport(log: NetworkLogModel) {
        networkLogsList.add(log)
    }
}
