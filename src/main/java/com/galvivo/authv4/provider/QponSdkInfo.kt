package com.galvivo.authv4.provider

import com.galvivo.configuration.ConfigurationImpl

object QponSdkInfo {
    /** QQ's app id: "@id" of the "qq" provider config, blank when it is not set. */
    fun loadQQId(): String = ConfigurationImpl.getProviderFromHiveConfig("qq").optString("@id")
}
