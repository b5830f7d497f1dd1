package com.galvivo.ui

import android.content.Context
import org.json.JSONObject

interface ConfigurationContract {
    /** What the UI needs from the SDK configuration (ConfigurationImpl provides it). */
    interface Service {
        fun getServiceGameLanguage(): String
        fun getServiceResourceContext(): Context
        fun getServiceJSONObjectCI(): JSONObject
        fun getConnectTimeoutSeconds(): Int
    }
}
