/*
 * Builds the native popup from HivePopupDialogParams. The init block fills the texts and buttons
 * and makes the dialog non-cancelable for BLACKLIST. When remainingTime is not negative, it also
 * starts a once-a-second countdown on the main thread. The countdown writes the seconds left back
 * into the params. It stops at zero, or on dismissal because the dismiss listener clears the
 * handler's queue.
 */
package com.galvivo.ui.dialog

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.galvivo.ui.R

/**
 * The native popup: title, message, remaining-time line and main/sub/close buttons from the params.
 * Buttons without text stay hidden. A blocked user (BLACKLIST) cannot back out of it.
 */
class HiveNativePopupDialog(private val params: HivePopupDialogParams) : HivePopupDialog(params) {

    /**
     * Declared before init so it exists when the init block starts the countdown.
     */
    private val handler = Handler(Looper.getMainLooper())

    init {
        hivePopupDialogLoadLayout(params)
        hivePopupDialogButtonSetting(params)
    }

    override fun hivePopupDialogLoadLayout(builder: HivePopupDialogParams) {
        setContentView(R.layout.hive_native_popup_dialog)
        setText(R.id.hive_popup_title, builder.title)
        setText(R.id.hive_popup_message, builder.message)
        setCancelable(builder.dialogType != HivePopupDialogParams.NativeDialogType.BLACKLIST)
        setOnCancelListener(builder.cancelListener)
        setOnDismissListener {
            handler.removeCallbacksAndMessages(null)
            builder.dismissListener?.onDismiss(it)
        }
        if (builder.remainingTime >= 0) {
            // The deadline is fixed on the elapsed-realtime clock; for remainingTime 90 it lies
            // 90,000 ms ahead, and the Long multiply keeps large values from overflowing.
            builder.dialogCloseTime = SystemClock.elapsedRealtime() + builder.remainingTime * 1000L
            showRemainingTime()
        }
    }

    override fun hivePopupDialogButtonSetting(builder: HivePopupDialogParams) {
        setButton(R.id.hive_popup_main_button, builder.mainButtonText, builder.mainButtonListener)
        setButton(R.id.hive_popup_sub_button, builder.subButtonText, builder.subButtonListener)
        setButton(R.id.hive_popup_close_button, builder.closeButtonText, builder.closeButtonListener)
    }

    // Counts down once a second toward dialogCloseTime; at the end the line reads 00:00:00.
    private fun showRemainingTime() {
        // Adding 999 rounds partial seconds up: 1,500 ms left shows 2 seconds, and a passed
        // deadline clamps to 0. For 3,661 seconds the line reads 01:01:01.
        val seconds = ((params.dialogCloseTime - SystemClock.elapsedRealtime() + 999) / 1000).coerceAtLeast(0)
        // At zero the params get REMAINING_TIME_OVER instead of 0, and no further tick is posted.
        params.remainingTime = if (seconds > 0) seconds.toInt() else params.REMAINING_TIME_OVER
        setText(R.id.hive_popup_remaining_time, String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60))
        if (seconds > 0) handler.postDelayed({ showRemainingTime() }, 1000)
    }

    private fun setText(id: Int, text: CharSequence?) {
        val view = findViewById<TextView>(id)
        view.text = text
        view.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun setButton(id: Int, text: CharSequence?, listener: View.OnClickListener?) {
        setText(id, text)
        findViewById<Button>(id).setOnClickListener(listener)
    }

    class Builder(context: Context) : HivePopupDialog.Builder(context) {
        override fun create(): HiveNativePopupDialog = HiveNativePopupDialog(hivePopupDialogParams)
    }
}
