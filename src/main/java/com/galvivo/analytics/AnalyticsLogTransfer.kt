package com.galvivo.analytics

import com.galvivo.Configuration
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONObject
import java.io.File

/**
 * Queues analytics logs for the sender, which is made on first use with the limits set then.
 */
internal object AnalyticsLogTransfer {
    internal var analyticsSender: AnalyticsLogSender? = null
        private set

    private var isReady = false

    private fun sender(): AnalyticsLogSender = synchronized(this) {
        analyticsSender ?: AnalyticsLogSender(
            File(Configuration.context.filesDir, "hive_analytics").path,
            AnalyticsImpl.getAnalyticsSendLimit(), AnalyticsImpl.getAnalyticsQueueLimit(),
            AnalyticsImpl.analyticsSendCycleSeconds, false
        ).also {
            it.setIsReadyToSending(isReady)
            analyticsSender = it
        }
    }

    /** Queues the log unless the queue already holds the queue limit. */
    fun sendLog(log: JSONObject) {
        val persister = sender().logPersister
        if (persister.logCount >= AnalyticsImpl.getAnalyticsQueueLimit()) {
            LoggerImpl.w("[AnalyticsLogTransfer] queue is full, log dropped: $log")
            return
        }
        persister.addLog(log)
    }

    fun setTransferReadyState(ready: Boolean) {
        isReady = ready
        sender().setIsReadyToSending(ready)
    }
}
