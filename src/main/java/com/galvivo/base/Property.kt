package com.galvivo.base

import com.galvivo.Configuration
import java.io.File
import java.util.Properties

/**
 * The SDK's key/value store. Values live in memory and are saved to a file in the app's files
 * directory as they are set (writeProperties saves them again); the file is read back on first use,
 * so they last across a restart of the game.
 */
class Property internal constructor(private val fileName: String) {
    private var values: Properties? = null
    private var loadedFrom: File? = null

    private fun file() = File(Configuration.context.filesDir, fileName)

    /** The values of the current app's file, read on first use. */
    private fun loaded(): Properties {
        val file = file()
        values?.let { if (file == loadedFrom) return it }
        return Properties().also { props ->
            if (file.exists()) file.reader(Charsets.UTF_8).use { props.load(it) }
            values = props
            loadedFrom = file
        }
    }

    @Synchronized
    fun getValue(key: String): String? = loaded().getProperty(key)

    @Synchronized
    fun getValue(key: String, defaultValue: String): String = loaded().getProperty(key, defaultValue)

    @Synchronized
    fun setValue(key: String, value: String?) {
        if (value == null) loaded().remove(key) else loaded().setProperty(key, value)
        writeProperties()
    }

    @Synchronized
    fun writeProperties() {
        val props = loaded()
        file().writer(Charsets.UTF_8).use { props.store(it, null) }
    }

    companion object {
        @JvmField
        val INSTANCE = Property("hive.properties")
    }
}
