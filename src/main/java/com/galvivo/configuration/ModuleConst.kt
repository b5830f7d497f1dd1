package com.galvivo.configuration

import com.prilerex.hivecore.BuildConfig

object ModuleConst {
    /** The v1 modules, each served by this SDK build and so reporting its version. */
    enum class ModuleVersion {
        ActiveUser,
        Push;

        fun getVersion(): String = BuildConfig.VERSION_NAME
    }
}
