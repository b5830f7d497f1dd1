package com.galvivo

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [get] answers, at most [tries] rounds 10 ms apart. */
fun <T> awaitOnMainLooper(tries: Int, get: () -> T?): T {
    repeat(tries) {
        shadowOf(Looper.getMainLooper()).idle()
        get()?.let { return it }
        Thread.sleep(10)
    }
    throw AssertionError("no result")
}
