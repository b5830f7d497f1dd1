/*
 * Uploads stored analytics logs to the server in batches, on a java.util.Timer whose period comes
 * from sendingCycleSecond. Once setIsReadyToSending(true) has been called, each tick takes up to
 * maxSendLogCount logs from AnalyticsLogPersisterV2 as a transaction. It adds app and device
 * header params to a Protocol request, then commits the transaction on a successful response or
 * rolls it back otherwise. One companion AtomicBoolean is shared by every instance, so only one
 * upload runs at a time in the process, and each early return clears it. When isBlockLog is set,
 * each attempt is wrapped in RemoteLoggerV2 begin and end calls.
 */
package com.galvivo.analytics

import android.os.Build
import android.text.format.DateUtils
import android.util.Log
import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Platform
import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.Protocol
import com.prilerex.hiveprotocol.analytics.AnalyticsLog
import com.galvivo.analytics.logger.RemoteLoggerV2
import com.galvivo.base.Android
import org.json.JSONArray
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The AnalyticsLog send to server.
 */
internal class AnalyticsLogSender(path: String, private val maxSendLogCount: Int, private val maxSaveLogCount: Int,
                                  private var sendingCycleSecond: Float, private val isBlockLog: Boolean) {
    private var timerTask: TimerTask? = null
    private var timer: Timer? = null
    internal val logPersister: AnalyticsLogPersisterV2 = AnalyticsLogPersisterV2(path)
    private var isReadyToSending: Boolean = false
    /**
     * Minimum free heap in megabytes; sendingLog skips the cycle when the estimate falls below it.
     */
    private val LIMIT_FREEMEM_SIZE: Long = 2

    /**
     * Size of the batch in flight; set just before the request and reset to 0 after the response
     * is handled.
     */
    internal var currentSendingCount: Int = 0
        private set

    companion object {
        /**
         * Kept in the companion, so a single flag guards all sender instances.
         */
        @Volatile
        private var isSending: AtomicBoolean = AtomicBoolean(false)
    }

    init {
        // Scheduling starts at construction, but ticks do nothing until setIsReadyToSending(true)
        // is called.
        beginTimerTask()
    }

    fun beginTimerTask() {
        // Cancel the previous task and its timer thread so that only the newly scheduled one keeps
        // firing.
        timerTask?.cancel()
        timer?.cancel()

        timerTask = object : TimerTask() {
            override fun run() {
                if (!isReadyToSending) return
                sendingLog()

                // Restart the schedule when the configured sending cycle has changed
                if (this@AnalyticsLogSender === AnalyticsLogTransfer.analyticsSender) {
                    if (sendingCycleSecond != AnalyticsImpl.analyticsSendCycleSeconds) {
                        sendingCycleSecond = AnalyticsImpl.analyticsSendCycleSeconds
                        beginTimerTask()
                    }
                }
            }
        }
        timer = Timer(logPersister.logPath)

        // Seconds to milliseconds, e.g. 1.5 gives 1500 ms, used as both the first delay and the
        // period; Timer.schedule throws for a period of zero or less.
        val millisecond = (sendingCycleSecond * DateUtils.SECOND_IN_MILLIS)
        timer?.schedule(timerTask, millisecond.toLong(), millisecond.toLong())
    }

    /**
     * A failure while setting a param is printed and swallowed, so the send goes on with the
     * params set before it.
     */
    private fun addLogHeader(analyticsLog: Protocol<AnalyticsLog>) {
        try {
            analyticsLog.setParam(HiveKeys.KEY_appId, Configuration.appId)
            analyticsLog.setParam(HiveKeys.KEY_app_version, Android.appVersion)
            analyticsLog.setParam(HiveKeys.KEY_company, Configuration.company)
            analyticsLog.setParam(HiveKeys.KEY_companyIndex, Configuration.companyIndex)
            analyticsLog.setParam(HiveKeys.KEY_os, Platform.platform)
            analyticsLog.setParam(HiveKeys.KEY_os_version, Build.VERSION.RELEASE)
            analyticsLog.setParam(HiveKeys.KEY_sdk_version, Configuration.sdkVersion)
            analyticsLog.setParam(HiveKeys.KEY_device_language, Android.languageCode)
            analyticsLog.setParam(HiveKeys.KEY_model, Android.deviceModel)
            analyticsLog.setParam(HiveKeys.KEY_cpu, Android.CPUType)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sending the analytics log with server.
     */
    private fun sendingLog() {
        // Gives up on this tick if another send, on any instance, already holds the flag.
        if (!isSending.compareAndSet(false, true)) return

        if (isBlockLog) {
            RemoteLoggerV2.beginRemoteLoggerProcess()
        }

        val runtime: Runtime = Runtime.getRuntime()
        val maxMemory: Long = runtime.maxMemory()
        val totalMemory: Long = runtime.totalMemory()
        val freeMemory: Long = runtime.freeMemory()

        // Heap room still available: unallocated space (max minus total) plus free space inside
        // the current heap; max 256 MB, total 200 MB, free 10 MB gives 66 MB.
        val freeMemInMB: Long = (maxMemory - totalMemory + freeMemory) / 1048576L
        if (LIMIT_FREEMEM_SIZE > freeMemInMB) {
            val error = String.format("Analytics Log Send Error : Limit Memory = %d MB, Free Memory = %d MB",
                LIMIT_FREEMEM_SIZE, freeMemInMB
            )
            Log.w("HIVE", error)

            isSending.set(false)
            if (isBlockLog) {
                RemoteLoggerV2.endRemoteLoggerProcess()
            }

            return
        }

        val analyticsLog = Protocol<AnalyticsLog>()

        addLogHeader(analyticsLog)

        // Caps the batch: with 500 stored logs and a cap of 100, 100 are requested.
        val sendLogCount: Int =
            if (maxSendLogCount < logPersister.logCount) maxSendLogCount else logPersister.logCount
        val logTransaction = logPersister.getLogTransaction(sendLogCount)
        if (logTransaction.logs.size == 0) {
            isSending.set(false)
            if (isBlockLog) {
                RemoteLoggerV2.endRemoteLoggerProcess()
            }

            return
        }

        val logArray = JSONArray()

        for (log in logTransaction.logs) {
            logArray.put(log)
        }

        if (logArray.length() == 0) {
            isSending.set(false)
            if (isBlockLog) {
                RemoteLoggerV2.endRemoteLoggerProcess()
            }

            return
        }

        try {
            analyticsLog.setParam(HiveKeys.KEY_logBody, logArray)
        } catch (e: Exception) {
            e.printStackTrace()

            isSending.set(false)
            if (isBlockLog) {
                RemoteLoggerV2.endRemoteLoggerProcess()
            }

            return
        }

        currentSendingCount = logArray.length()

        analyticsLog.setHeader("Accept", Request.ContentType.JSON.value)

        // Blocking call on the timer thread; Timer runs tasks one after another, so the next tick
        // waits for it.
        val response: AnalyticsLog = analyticsLog.request()

        try {
            // Commit on success; otherwise the batch is rolled back and the response is logged as
            // an error.
            if (response.response!!.isSuccess) {
                logTransaction.commit()
            } else {
                logTransaction.rollback()

                val error =
                    String.format("Analytics Log Send Error : ${response.response}")
                Log.e("HIVE", error)
            }

            currentSendingCount = 0
        } catch (e: Exception) {
            e.printStackTrace()
        }

        isSending.set(false)
        if (isBlockLog) {
            RemoteLoggerV2.endRemoteLoggerProcess()
        }
    }

    fun setIsReadyToSending(readyFlag: Boolean) {
        isReadyToSending = readyFlag
    }
}
