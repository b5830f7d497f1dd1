/*
 * Sets the dialog's window to match its parent when start is called and again on each
 * configuration change reported to the dialog's context, until stop unregisters the callbacks.
 */
package com.galvivo.ui

import android.app.Dialog
import android.content.ComponentCallbacks
import android.content.res.Configuration
import android.view.ViewGroup

/**
 * Keeps a dialog's window filling the screen across orientation changes, between start and stop.
 */
class DialogResizer(private val dialog: Dialog) {
    private val callbacks = object : ComponentCallbacks {
        override fun onConfigurationChanged(newConfig: Configuration) = resize()
        override fun onLowMemory() {}
    }
    private var started = false

    private fun resize() {
        dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun start() {
        // The started flag makes repeated start or stop calls do nothing, so the callbacks are
        // registered at most once.
        if (started) return
        started = true
        dialog.context.registerComponentCallbacks(callbacks)
        resize()
    }

    fun stop() {
        if (!started) return
        started = false
        dialog.context.unregisterComponentCallbacks(callbacks)
    }
}
