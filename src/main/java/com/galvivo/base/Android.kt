package com.galvivo.base

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import com.galvivo.Configuration
import com.galvivo.analytics.logger.LoggerImpl
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Device, app and locale facts, and small platform helpers.
 */
object Android {
    /** Property key of the hardware-id flags: a JSON object of id name to boolean. */
    internal const val HW_IDS_KEY = "base.hw_ids"

    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }
    private val executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }

    /** System UI visibility flags kept on SDK windows; 0 leaves the windows as they are. */
    @Volatile
    private var systemUI = 0

    private val context: Context get() = Configuration.context

    val packageName: String? get() = context.packageName

    val appVersion: String
        get() = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }

    val deviceModel: String get() = Build.MODEL ?: ""

    val CPUType: String get() = Build.SUPPORTED_ABIS.firstOrNull() ?: ""

    @get:JvmName("languageValue")
    val language: String get() = Locale.getDefault().language

    fun getLanguage(): String = language

    val country: String get() = Locale.getDefault().country

    /** Language with region, e.g. "ko-KR". */
    val languageCode: String get() = Locale.getDefault().toLanguageTag()

    fun getHwIds(): Map<String, Boolean?> {
        val json = Property.INSTANCE.getValue(HW_IDS_KEY)?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?: return emptyMap()
        return json.keys().asSequence().associateWith { json.opt(it) as? Boolean }
    }

    fun getSystemUI(): Int = systemUI

    fun setSystemUI(value: Int) {
        systemUI = value
    }

    /** Keeps the configured system UI flags on the window's decor view, also after the user reveals the bars. */
    @Suppress("DEPRECATION")
    fun setOnSystemUiVisibilityChangeListener(decorView: View?) {
        val flags = systemUI
        if (decorView == null || flags <= 0) return
        decorView.systemUiVisibility = flags
        decorView.setOnSystemUiVisibilityChangeListener { visibility ->
            if (visibility and flags != flags) decorView.systemUiVisibility = flags
        }
    }

    /** The string at key, or defaultValue when the key is missing or null. */
    fun jsonOptString(json: JSONObject, key: String, defaultValue: String): String =
        if (json.isNull(key)) defaultValue else json.optString(key, defaultValue)

    fun isGooglePlayServicesAvailable(context: Context): Boolean = try {
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

    fun serialize(value: Any?): String? = try {
        val bytes = ByteArrayOutputStream()
        ObjectOutputStream(bytes).use { it.writeObject(value) }
        Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    } catch (e: Exception) {
        LoggerImpl.w("[Android] serialize failed: $e")
        null
    }

    fun deserialize(value: String): Any? =
        ObjectInputStream(ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP))).use { it.readObject() }

    fun runOnMainThread(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else mainHandler.post(runnable)
    }

    /**
     * Runs task on a worker thread. When it has not finished within timeoutMillis, it is
     * interrupted and onTimeout runs on the main thread instead.
     */
    fun executeAsync(task: Runnable, timeoutMillis: Long, onTimeout: Runnable) {
        val future = executor.submit(task)
        executor.execute {
            try {
                future.get(timeoutMillis, TimeUnit.MILLISECONDS)
            } catch (e: TimeoutException) {
                future.cancel(true)
                mainHandler.post(onTimeout)
            } catch (e: Exception) {
                LoggerImpl.w("[Android] executeAsync task failed: $e")
            }
        }
    }
}
