package com.galvivo.push

import android.content.Context

/**
 * Push settings the app ships in its resources.
 */
object PushConfig {
    /**
     * Sender IDs from the app's "gcm_defaultSenderId" string (comma separated); null when the app
     * has none.
     */
    fun loadSenderIDs(context: Context?): List<String>? {
        val ctx = context ?: return null
        val resId = ctx.resources.getIdentifier("gcm_defaultSenderId", "string", ctx.packageName)
        if (resId == 0) return null
        return ctx.getString(resId).split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }
}
