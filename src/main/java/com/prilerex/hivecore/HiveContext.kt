package com.prilerex.hivecore

import android.content.Context
import java.util.Locale

/** The application context with the game language applied to its resources. */
object HiveContext {
    private var locale: Locale? = null

    /** Sets the resource locale from a language tag ("ko", "zh-hans"); blank keeps the device's. */
    fun updateLocale(language: String) {
        locale = if (language.isBlank()) null else Locale.forLanguageTag(language)
    }

    fun getResourceContext(): Context {
        val context = HiveCoreInitProvider.initContext
        val locale = locale ?: return context
        val config = android.content.res.Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
