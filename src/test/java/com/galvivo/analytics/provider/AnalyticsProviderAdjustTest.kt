/*
 * Checks that an Adjust tracker with an empty @key leaves AnalyticsProviderAdjust disabled after
 * AnalyticsImpl.initialize.
 */
package com.galvivo.analytics.provider

import com.galvivo.analytics.AnalyticsImpl
import com.galvivo.configuration.ConfigurationImpl
import org.json.JSONArray
import com.prilerex.hivecore.HiveCoreInitProvider
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import stubs.backend.Backend

/** Its own sandbox (instrumentedPackages), so the provider object is fresh for the empty key. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.adjust.sdk"])
class AnalyticsProviderAdjustTest {
    @Test
    fun anEmptyKeyIsRefused() {
        // Same start order as AnalyticsImplTest: the core provider, then Backend.
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
        Backend.start()
        // The trackers are set before initialize, which reads them into the provider.
        ConfigurationImpl.setTrackers(JSONArray().put(JSONObject().put("@name", "adjust").put("@key", "")))
        AnalyticsImpl.initialize("did-1", null)
        assertFalse(AnalyticsProviderAdjust.isEnable())
    }
}
