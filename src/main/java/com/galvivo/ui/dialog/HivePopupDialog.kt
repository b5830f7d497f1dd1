/*
 * Sets up a full-screen, translucent popup dialog that subclasses fill in from a shared parameter
 * holder. A concrete Builder subclass collects a title, a message, three button texts with their
 * click listeners and a dialog type into its HivePopupDialogParams through chained setters, then
 * returns the dialog from its create(). The base dialog only styles its window when constructed;
 * loading the layout and wiring the buttons from the params are left to the two abstract methods.
 * Each time the window gains focus, its decor view is handed to
 * Android.setOnSystemUiVisibilityChangeListener.
 */
package com.galvivo.ui.dialog

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.galvivo.base.Android

abstract class HivePopupDialog(params: HivePopupDialogParams) : Dialog(params.context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen) {

    /**
     * Runs before any subclass initializer. It removes the title bar, stops outside touches from
     * cancelling, makes the background transparent and dims what lies behind the dialog.
     */
    init {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
        // The attributes are read, changed and assigned back; dimAmount 0.8 only shows because
        // FLAG_DIM_BEHIND was added above.
        val layoutParams = window?.attributes?.apply { dimAmount = 0.8f }
        window?.attributes = layoutParams
    }

    abstract fun hivePopupDialogLoadLayout(builder: HivePopupDialogParams)
    abstract fun hivePopupDialogButtonSetting(builder: HivePopupDialogParams)

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only gaining focus triggers this, so the listener is set again each time the dialog
        // returns to the front. A missing window passes null.
        if (hasFocus) {
            Android.setOnSystemUiVisibilityChangeListener(window?.decorView)
        }
    }

    abstract class Builder(context: Context) {

        /**
         * The single params object that every setter writes into; each setter returns this builder
         * so calls can chain.
         */
        val hivePopupDialogParams: HivePopupDialogParams = HivePopupDialogParams(context)

        fun setTitle(title: CharSequence): Builder {
            hivePopupDialogParams.title = title
            return this
        }

        fun setMessage(message: CharSequence): Builder {
            hivePopupDialogParams.message = message
            return this
        }

        /**
         * Text and listener are stored as a pair, and a second call replaces both.
         */
        fun setSubButton(buttonText: CharSequence, listener: View.OnClickListener): Builder {
            hivePopupDialogParams.subButtonText = buttonText
            hivePopupDialogParams.subButtonListener = listener
            return this
        }

        fun setMainButton(buttonText: CharSequence, listener: View.OnClickListener): Builder {
            hivePopupDialogParams.mainButtonText = buttonText
            hivePopupDialogParams.mainButtonListener = listener
            return this
        }

        fun setCloseButton(buttonText: CharSequence, listener: View.OnClickListener): Builder {
            hivePopupDialogParams.closeButtonText = buttonText
            hivePopupDialogParams.closeButtonListener = listener
            return this
        }

        fun setDialogType(dialogType: HivePopupDialogParams.NativeDialogType): Builder {
            hivePopupDialogParams.dialogType = dialogType
            return this
        }

        abstract fun create(): HivePopupDialog
    }

    /**
     * A plain mutable holder. Anything not set through the Builder keeps the default shown here,
     * so unset buttons stay null.
     */
    class HivePopupDialogParams(var context: Context) {

        var title: CharSequence? = null
        var message: CharSequence? = null
        var mainButtonText: CharSequence? = null
        var subButtonText: CharSequence? = null
        var closeButtonText: CharSequence? = null
        var mainButtonListener: View.OnClickListener? = null
        var subButtonListener: View.OnClickListener? = null
        var closeButtonListener: View.OnClickListener? = null
        var cancelListener: DialogInterface.OnCancelListener? = null
        var dismissListener: DialogInterface.OnDismissListener? = null

        /**
         * The Builder sets none of these fields, nor cancelListener or dismissListener; they start
         * at -1, -99 and 0.
         */
        var remainingTime: Int = -1
        val REMAINING_TIME_OVER: Int = -99
        var dialogCloseTime: Long = 0

        var dialogType: NativeDialogType = NativeDialogType.DEFAULT

        enum class NativeDialogType(val value: Int) {
            UNDEFINED(-1),
            DEFAULT(0),
            BLACKLIST(1),
            PROMOTION_REVIEW(2);

            /**
             * The code as decimal text, e.g. PROMOTION_REVIEW gives "2".
             */
            val stringValue: String get() = value.toString()

            companion object {
                // Each member's value resolves to it; any other value gives null.
                fun findValue(value: Int): NativeDialogType? {
                    return when (value) {
                        -1 -> UNDEFINED
                        0 -> DEFAULT
                        1 -> BLACKLIST
                        2 -> PROMOTION_REVIEW
                        else -> null
                    }
                }
            }
        }
    }
}
