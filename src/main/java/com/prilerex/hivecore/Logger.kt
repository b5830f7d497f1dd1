package com.prilerex.hivecore

import android.util.Log

/** Log switches: the SDK log flag and the core (network) log flag. */
object Logger {
    private var logEnable = false
    private var coreLogEnable = false

    fun getLogEnable() = logEnable

    fun setLogEnable(value: Boolean) { logEnable = value }

    fun setCoreLogEnable(value: Boolean) { coreLogEnable = value }

    internal fun core(message: String) {
        if (coreLogEnable) Log.d("HIVE", "[HiveCore] $message")
    }
}
