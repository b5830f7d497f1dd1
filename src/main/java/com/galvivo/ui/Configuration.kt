package com.galvivo.ui

import android.content.Context
import org.json.JSONObject

/**
 * UI settings: the theme and, through the configuration service, the game language, the
 * localized resource context, the common request JSON and the connect timeout.
 */
object Configuration {
    enum class HiveTheme { hiveLight, hiveDark }

    @Volatile
    private var hiveTheme = HiveTheme.hiveLight
    @Volatile
    private var service: ConfigurationContract.Service? = null

    fun getHiveTheme(): HiveTheme = hiveTheme
    fun setHiveTheme(value: HiveTheme) {
        hiveTheme = value
    }

    fun setService(value: ConfigurationContract.Service) {
        service = value
    }

    private fun service(): ConfigurationContract.Service =
        service ?: com.galvivo.configuration.ConfigurationImpl

    fun getGameLanguage(): String = service().getServiceGameLanguage()
    fun getResourceContext(): Context = service().getServiceResourceContext()
    fun getJSONObjectCI(): JSONObject = service().getServiceJSONObjectCI()
    fun getConnectTimeoutSeconds(): Int = service().getConnectTimeoutSeconds()
}
