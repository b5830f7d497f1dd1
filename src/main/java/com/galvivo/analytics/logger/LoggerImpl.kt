/*
 * Sends each log call to up to two sinks: local() writes to Android logcat under the fixed HIVE
 * tag, RemoteLoggerV2.log appends to the remote buffer, and write() does both, local first. The
 * public overloads only choose the level, which sinks are used and whether the caller's tag or the
 * default one is used. apiCalledLog and apiReturnLog go through i(), so they reach both sinks, and
 * they add the class and method of the first stack frame outside LoggerImpl.
 */
package com.galvivo.analytics.logger

import android.util.Log
import com.prilerex.hivecore.Logger

/**
 * SDK log. Plain calls go to logcat and the remote log, *L calls to logcat only (full detail),
 * *R calls to the remote log only (redacted). Verbose, debug and info lines show only with useLog.
 */
object LoggerImpl {
    private const val TAG = "HIVE"

    /**
     * The message goes out under the one tag HIVE, with the caller's tag inside the text; for
     * example local(Log.DEBUG, "Auth", "x") prints "[Auth] x" only when Logger.getLogEnable() is
     * true, while WARN or ERROR print either way.
     */
    private fun local(level: Int, tag: String, msg: String) {
        if (level >= Log.WARN || Logger.getLogEnable()) Log.println(level, TAG, "[$tag] $msg")
    }

    /**
     * The remote copy does not depend on the logcat switch; RemoteLoggerV2 keeps it only when
     * remote logging is enabled and no remote send is in progress.
     */
    private fun write(level: Int, tag: String, msg: String) {
        local(level, tag, msg)
        RemoteLoggerV2.log(level, tag, msg)
    }

    fun v(msg: String) = write(Log.VERBOSE, TAG, msg)
    fun v(tag: String, msg: String) = write(Log.VERBOSE, tag, msg)
    fun vL(msg: String) = local(Log.VERBOSE, TAG, msg)
    fun vR(msg: String) = RemoteLoggerV2.log(Log.VERBOSE, TAG, msg)
    fun d(msg: String) = write(Log.DEBUG, TAG, msg)
    fun d(tag: String, msg: String) = write(Log.DEBUG, tag, msg)
    fun dL(msg: String) = local(Log.DEBUG, TAG, msg)
    fun dL(tag: String, msg: String) = local(Log.DEBUG, tag, msg)
    fun dR(msg: String) = RemoteLoggerV2.log(Log.DEBUG, TAG, msg)
    fun dR(tag: String, msg: String) = RemoteLoggerV2.log(Log.DEBUG, tag, msg)
    fun i(msg: String) = write(Log.INFO, TAG, msg)
    fun i(tag: String, msg: String) = write(Log.INFO, tag, msg)
    fun iL(msg: String) = local(Log.INFO, TAG, msg)
    fun iL(tag: String, msg: String) = local(Log.INFO, tag, msg)
    fun iR(msg: String) = RemoteLoggerV2.log(Log.INFO, TAG, msg)
    fun iR(tag: String, msg: String) = RemoteLoggerV2.log(Log.INFO, tag, msg)
    fun w(msg: String) = write(Log.WARN, TAG, msg)
    fun w(tag: String, msg: String) = write(Log.WARN, tag, msg)
    fun e(msg: String) = write(Log.ERROR, TAG, msg)
    fun e(tag: String, msg: String) = write(Log.ERROR, tag, msg)
    fun eL(msg: String) = local(Log.ERROR, TAG, msg)
    fun eL(tag: String, msg: String) = local(Log.ERROR, tag, msg)
    fun eR(msg: String) = RemoteLoggerV2.log(Log.ERROR, TAG, msg)
    fun eR(tag: String, msg: String) = RemoteLoggerV2.log(Log.ERROR, tag, msg)

    fun apiCalledLog(tag: String, msg: String) = i(tag, "[API Called] ${caller()} $msg")
    fun apiReturnLog(tag: String, msg: String) = i(tag, "[API Return] ${caller()} $msg")

    /**
     * A new Throwable gives the current stack, and frames of LoggerImpl itself are skipped; a call
     * from com.galvivo.auth.AuthImpl.login gives "AuthImpl.login", and an empty string if no such
     * frame exists.
     */
    private fun caller(): String = Throwable().stackTrace.firstOrNull {
        it.className != LoggerImpl::class.java.name
    }?.let { "${it.className.substringAfterLast('.')}.${it.methodName}" } ?: ""
}
