/*
 * Robolectric test of the blacklist-type native popup. It builds the dialog with a title, a
 * message and three labelled buttons, then shows it. It checks each button's label and that a
 * click reaches that button's own listener. It also checks that the remaining-time view is gone
 * and that a back press leaves the dialog open.
 */
package com.galvivo.ui.dialog

import android.app.Activity
import android.view.View
import android.widget.Button
import com.galvivo.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HiveNativePopupDialogTest {
    @Test
    fun threeButtonsReachTheirListeners() {
        val clicks = ArrayList<String>()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dialog = HiveNativePopupDialog.Builder(activity)
            .setTitle("Blocked")
            .setMessage("This account is blocked.")
            .setMainButton("OK") { clicks.add("main") }
            .setSubButton("Help") { clicks.add("sub") }
            .setCloseButton("Close") { clicks.add("close") }
            .setDialogType(HivePopupDialog.HivePopupDialogParams.NativeDialogType.BLACKLIST)
            .create()
        dialog.show()
        // Each pair is a button id and its expected label, and the buttons are clicked in list
        // order, so the recorded clicks must read main, sub, close.
        for ((id, text) in listOf(R.id.hive_popup_main_button to "OK", R.id.hive_popup_sub_button to "Help", R.id.hive_popup_close_button to "Close")) {
            val button = dialog.findViewById<Button>(id)
            assertEquals(text, button.text.toString())
            button.performClick()
        }
        assertEquals(listOf("main", "sub", "close"), clicks)
        assertEquals(View.GONE, dialog.findViewById<View>(R.id.hive_popup_remaining_time).visibility)
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
    }
}
