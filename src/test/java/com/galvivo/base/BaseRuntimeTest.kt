/*
 * Checks the Property store and Android.executeAsync under Robolectric, with HiveCoreInitProvider
 * set up before each test so Configuration.context is ready. One test sets, overwrites and removes
 * keys through Property.INSTANCE, then reads them through a second Property on the same file. The
 * other checks two cases: a slow task is interrupted and its timeout runs on the main looper, and
 * a fast task never fires its timeout.
 */
package com.galvivo.base

import android.os.Looper
import com.galvivo.Configuration
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BaseRuntimeTest {
    @Before
    fun start() {
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
    }

    @Test
    fun propertyKeepsWhatIsSetAcrossAReload() {
        Property.INSTANCE.setValue("test.kept", "가 = 1")
        Property.INSTANCE.setValue("test.removed", "x")
        // Setting null removes the key, so the second instance must report it absent and return
        // the supplied default.
        Property.INSTANCE.setValue("test.removed", null)

        assertTrue(File(Configuration.context.filesDir, "hive.properties").exists())
        // A second instance on the same file name must see what INSTANCE stored.
        val reloaded = Property("hive.properties")
        assertEquals("가 = 1", reloaded.getValue("test.kept"))
        assertNull(reloaded.getValue("test.removed"))
        assertEquals("none", reloaded.getValue("test.removed", "none"))
    }

    @Test
    fun executeAsyncInterruptsSlowTaskAndRunsTimeoutOnMain() {
        val interrupted = CountDownLatch(1)
        var timeoutOnMain: Boolean? = null
        Android.executeAsync(Runnable {
            try { Thread.sleep(5000) } catch (e: InterruptedException) { interrupted.countDown() }
        }, 100, Runnable { timeoutOnMain = Looper.myLooper() == Looper.getMainLooper() })
        assertTrue(interrupted.await(3, TimeUnit.SECONDS))
        // The short sleep lets the timeout callback reach the main looper queue before idle() runs
        // what is queued.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(true, timeoutOnMain)

        var fastTimedOut = false
        val done = CountDownLatch(1)
        Android.executeAsync(Runnable { done.countDown() }, 500, Runnable { fastTimedOut = true })
        assertTrue(done.await(3, TimeUnit.SECONDS))
        // Waits past the 500 ms timeout, so a wrongly scheduled timeout would already be queued
        // when the looper is idled.
        Thread.sleep(700)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(fastTimedOut)
    }
}
