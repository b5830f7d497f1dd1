package com.galvivo.push

import android.content.Context
import com.galvivo.base.Property

/**
 * Push settings the app ships in its resources or the push server hands out.
 */
object PushConfig {
    /**
     * Sender IDs from the app's "gcm_defaultSenderId" string (comma separated), else the ones the
     * push server handed out (stored under PushKeys.SENDER_IDS); null when there are neither.
     */
    fun loadSenderIDs(context: Context?): List<String>? {
        val ctx = context ?: return null
        val resId = ctx.resources.getIdentifier("gcm_defaultSenderId", "string", ctx.packageName)
        val ids = if (resId != 0) ctx.getString(resId) else Property.INSTANCE.getValue(PushKeys.SENDER_IDS) ?: return null
        return ids.split(",").map { it.trim() }.filter { it.isNotEmpty() }
    }
}
