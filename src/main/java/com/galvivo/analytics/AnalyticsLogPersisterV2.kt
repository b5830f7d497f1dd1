package com.galvivo.analytics

import org.json.JSONObject
import java.io.File

/**
 * Analytics logs waiting to be sent, kept in a file under [logPath] so they survive a restart.
 * A transaction takes logs out of the queue; commit drops them, rollback puts them back in front.
 */
internal class AnalyticsLogPersisterV2(val logPath: String) {
    private val file = File(logPath, "analytics_logs")
    private val queue = ArrayList<JSONObject>()
    private val inFlight = ArrayList<JSONObject>()

    init {
        if (file.exists()) {
            file.readLines().mapNotNullTo(queue) { line -> runCatching { JSONObject(line) }.getOrNull() }
        }
    }

    val logCount: Int
        get() = synchronized(this) { queue.size }

    fun addLog(log: JSONObject) = synchronized(this) {
        queue.add(log)
        save()
    }

    fun getLogTransaction(count: Int): LogTransaction = synchronized(this) {
        val logs = queue.take(count)
        queue.subList(0, logs.size).clear()
        inFlight.addAll(logs)
        LogTransaction(logs)
    }

    /** Writes the logs in flight and the queue, so a restart before commit sends them again. */
    private fun save() {
        file.parentFile?.mkdirs()
        val tmp = File(logPath, "analytics_logs.tmp")
        tmp.writeText((inFlight + queue).joinToString("") { "$it\n" })
        tmp.renameTo(file)
    }

    inner class LogTransaction(val logs: List<JSONObject>) {
        fun commit() = synchronized(this@AnalyticsLogPersisterV2) {
            inFlight.removeAll { log -> logs.any { it === log } }
            save()
        }

        fun rollback() = synchronized(this@AnalyticsLogPersisterV2) {
            inFlight.removeAll { log -> logs.any { it === log } }
            queue.addAll(0, logs)
        }
    }
}
