package com.galvivo.iapv4

import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.base.Property
import com.galvivo.iapv4.IAPV4Network.REQUEST_NETWORK_API
import org.json.JSONArray
import org.json.JSONObject

/**
 * Purchase logs kept in Property until the IAP server has them: doWork sends them in order in the
 * background, drops each one sent and stops at the first failure (the rest wait for the next run).
 */
internal object IAPV4LogSender {
    private const val KEY = "iapv4.purchase_logs"
    private var working = false

    private fun load(): JSONArray = try {
        JSONArray(Property.INSTANCE.getValue(KEY) ?: "[]")
    } catch (e: Exception) {
        LoggerImpl.w("[HiveIAP] purchase logs load failed: $e")
        JSONArray()
    }

    private fun save(logs: JSONArray) {
        Property.INSTANCE.setValue(KEY, logs.toString())
    }

    @Synchronized
    fun add(api: REQUEST_NETWORK_API, params: JSONObject) {
        save(load().put(JSONObject().put("api", api.name).put("params", params)))
    }

    fun doWork() {
        synchronized(this) {
            if (working) return
            working = true
        }
        Thread {
            while (true) {
                val log = synchronized(this) { load().optJSONObject(0) ?: null.also { working = false } } ?: return@Thread
                if (!IAPV4Network.send(REQUEST_NETWORK_API.valueOf(log.getString("api")), log.getJSONObject("params"))) {
                    synchronized(this) { working = false }
                    return@Thread
                }
                synchronized(this) {
                    val logs = load()
                    if (logs.optJSONObject(0)?.toString() == log.toString()) logs.remove(0)
                    save(logs)
                }
            }
        }.start()
    }

    @Synchronized
    fun reset() {
        Property.INSTANCE.setValue(KEY, null)
    }
}
