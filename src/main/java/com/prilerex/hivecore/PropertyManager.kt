package com.prilerex.hivecore

import java.io.File
import java.util.Properties

/** A named key/value file in the app's files dir, read when opened; every set is written at once. */
class PropertyManager private constructor(private val file: File) {
    companion object {
        @JvmStatic
        fun getInstance(name: String) = PropertyManager(File(HiveCoreInitProvider.initContext.filesDir, name))
    }

    private val properties = Properties().apply {
        if (file.exists()) file.inputStream().use { load(it) }
    }

    @Synchronized
    fun get(key: String): String? = properties.getProperty(key)

    @Synchronized
    fun set(key: String, value: String?) {
        if (value == null) properties.remove(key) else properties.setProperty(key, value)
        file.outputStream().use { properties.store(it, null) }
    }
}
