/*
 * Tests AnalyticsImpl's log batching, the install referrer sender and the Adjust provider under
 * Robolectric, against Backend's AnalyticsRoutes. While transfer is off, logs queue in the
 * persister's file, and they go out when it is switched on. The referrer path keeps Property flags
 * so it sends once. The Adjust path swaps in a package handler that captures what Adjust would
 * send. Each test awaits its outcome by polling the main looper.
 */
package com.galvivo.analytics

import android.app.Activity
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Binder
import android.os.DeadObjectException
import android.os.Parcel
import com.adjust.sdk.ActivityKind
import com.adjust.sdk.ActivityPackage
import com.adjust.sdk.AdjustFactory
import com.adjust.sdk.IActivityHandler
import com.adjust.sdk.IPackageHandler
import com.adjust.sdk.SessionParameters
import com.adjust.sdk.network.IActivityPackageSender
import com.galvivo.HiveActivity
import com.galvivo.analytics.provider.AnalyticsProviderAdjust
import com.galvivo.awaitOnMainLooper
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONArray
import com.prilerex.hivecore.HiveCoreInitProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.AnalyticsRoutes
import stubs.backend.Backend
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AnalyticsImplTest {
    @Before
    fun setUp() {
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
        Backend.start()
        Backend.reset()
    }

    /**
     * Polls up to 1000 rounds, about ten seconds of sleeps, for a non-null answer.
     */
    private fun <T> await(get: () -> T?): T = awaitOnMainLooper(1000, get)

    @Test
    fun queuedLogsGoInOneBatchAndAFailedBatchIsKept() {
        // A 0.1 s cycle keeps the waits short, and with transfer off the three logs only reach the
        // file.
        AnalyticsImpl.setAnalyticsSendCycleSeconds(0.1f)
        AnalyticsImpl.setTransferReadyState(false)
        val marks = listOf("a", "b", "c")
        marks.forEach { AnalyticsLogTransfer.sendLog(JSONObject().put("mark", it)) }
        val persister = AnalyticsLogTransfer.analyticsSender!!.logPersister
        // A second persister on the same logPath counts what is on disk, and the check uses >=
        // because the file may also hold logs not written by this test.
        assertTrue(AnalyticsLogPersisterV2(persister.logPath).logCount >= 3)

        // The next batch is refused once, so the marks must still arrive in a later batch.
        AnalyticsRoutes.failBatches(1)
        AnalyticsImpl.setTransferReadyState(true)
        val batch = await { AnalyticsRoutes.batches().firstOrNull { b -> b.any { it.has("mark") } } }
        // All three marks arrive in one batch, in the order a, b, c.
        assertEquals(marks, batch.filter { it.has("mark") }.map { it.getString("mark") })
        assertEquals(1, AnalyticsRoutes.failedBatches())
        // The failed batch is kept and resent, and the wait ends when the persister's count
        // reaches 0.
        await { persister.logCount.takeIf { it == 0 } }
    }

    @Test
    fun referrerIsSentOncePerInstall() {
        // Play services are there, but the referrer service dies on the read: the stored referrer
        // still goes out.
        val store = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
        // Play services and the Play Store are installed, and the referrer service is made
        // resolvable by its intent filter, so bindService reaches the binder below.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).apply {
            installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
            installPackage(PackageInfo().apply { packageName = store.packageName; longVersionCode = 80837300 })
            addServiceIfNotPresent(store)
            addIntentFilterForService(store, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
        }
        // Every transact on the bound service throws DeadObjectException, so reading the referrer
        // from the service fails.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(store, object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean = throw DeadObjectException()
        })
        Property.INSTANCE.setValue("auth.referrer", "utm_source=test")
        // The referrer is stored and the sent flag cleared, so the first send must go out from
        // storage.
        Property.INSTANCE.setValue("auth.is_sent_referrer", null)
        AnalyticsReferrerSender.send(RuntimeEnvironment.getApplication())
        // Waits until the sender sets auth.is_sent_referrer.
        await { Property.INSTANCE.getValue("auth.is_sent_referrer") }
        // The game restarts: Property reads its file anew.
        Property::class.java.getDeclaredField("values").apply { isAccessible = true }.set(Property.INSTANCE, null)
        // Nulling the values field makes Property reload, and the stored referrer must survive the
        // reload.
        assertEquals("utm_source=test", AnalyticsReferrerSender.getReferrer())
        AnalyticsReferrerSender.send(RuntimeEnvironment.getApplication())
        // A send that must not happen cannot be awaited, so a fixed 300 ms pause gives it time,
        // and the route must still hold a single referrer.
        Thread.sleep(300)
        assertEquals(listOf("utm_source=test"), AnalyticsRoutes.referrers())
    }

    @Test
    fun adjustStartsFromTheTrackerConfigAndSendsEventAndRevenue() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET)
        // A thread-safe list, so await can read it while addPackage appends.
        val sent = CopyOnWriteArrayList<ActivityPackage>()
        // This handler records every package Adjust hands over instead of sending it.
        AdjustFactory.setPackageHandler(object : IPackageHandler {
            override fun init(h: IActivityHandler?, c: android.content.Context?, s: Boolean, p: IActivityPackageSender?) {}
            override fun addPackage(p: ActivityPackage) { sent.add(p) }
            override fun sendFirstPackage() {}
            override fun pauseSending() {}
            override fun resumeSending() {}
            override fun updatePackages(p: SessionParameters?) {}
            override fun flush() {}
            override fun teardown() {}
        })
        val events = JSONArray().put(JSONObject().put("@name", "login").put("@value", "abc123"))
            .put(JSONObject().put("@name", "purchase").put("@value", "def456"))
        // One Adjust tracker with a key and an event list that maps names to tokens, which
        // initialize turns into providerEvent.
        ConfigurationImpl.setTrackers(JSONArray().put(JSONObject().put("@name", "Adjust")
            .put("@key", "abcdefghijkl").put("events", JSONObject().put("event", events))))

        AnalyticsImpl.initialize("did-1", null)
        assertTrue(AnalyticsProviderAdjust.isEnable())
        assertEquals(mapOf("login" to "abc123", "purchase" to "def456"), AnalyticsProviderAdjust.providerEvent)
        HiveActivity.onResume(Robolectric.buildActivity(Activity::class.java).setup().get())

        AnalyticsProviderAdjust.sendEvent("login")
        AnalyticsProviderAdjust.sendRevenueEvent("purchase", AnalyticsImpl.AnalyticsRevenue().apply {
            // 1,990,000 micros is 1.99 units, which is sent as revenue "1.99000", with five
            // decimals.
            amountMicros = 1_990_000
            currency = "USD"
            refId = "order-1"
        })
        // Only EVENT packages count, and the wait ends at exactly two, login then purchase.
        val tracked = await { sent.filter { it.activityKind == ActivityKind.EVENT }.takeIf { it.size == 2 } }
        assertEquals("abc123", tracked[0].parameters["event_token"])
        assertEquals(listOf("def456", "1.99000", "USD"), listOf("event_token", "revenue", "currency").map { tracked[1].parameters[it] })
    }
}
