package com.galvivo.analytics.logger

/**
 * Remote log buffer. Between beginRemoteLoggerProcess and endRemoteLoggerProcess (the remote
 * log's own sending) nothing is recorded, so sending never logs itself.
 */
object RemoteLoggerV2 {
    @Volatile
    internal var enabled = false
    private var processDepth = 0
    internal val records = ArrayList<String>()

    fun isEnableRemoteLogging(): Boolean = enabled

    @Synchronized
    fun beginRemoteLoggerProcess() {
        processDepth++
    }

    @Synchronized
    fun endRemoteLoggerProcess() {
        if (processDepth > 0) processDepth--
    }

    @Synchronized
    internal fun log(level: Int, tag: String, msg: String) {
        if (enabled && processDepth == 0) records.add("$level [$tag] $msg")
    }
}
