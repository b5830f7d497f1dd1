/*
 * Exposes SDK-wide settings as computed properties, so each read fetches the current value from
 * HiveContext, ConfigurationImpl or the core Configuration.
 */
package com.galvivo

import android.content.Context
import com.galvivo.configuration.ConfigurationImpl
import com.prilerex.hivecore.HiveContext

/**
 * SDK-wide settings read by the feature modules.
 */
object Configuration {
    val context: Context
        get() = HiveContext.getResourceContext().applicationContext

    val useLog: Boolean
        get() = ConfigurationImpl.getUseLog()

    val hiveSDKVersion: String
        get() = com.prilerex.hivecore.Configuration.sdkVersion

    enum class HIVEPermissionType(val value: String) {
        SDWRITE("SDWRITE")
    }
}
