/*
 * Checks UrlManager's server objects and its mirror mapping. servers finds, by reflection, each
 * non-interface nested class of UrlManager that implements Server and reads its INSTANCE field, so
 * only Kotlin objects fit. tearDown resets the global zone and mirror string after each test.
 */
package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Configuration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class UrlManagerTest {
    private val servers = UrlManager::class.java.declaredClasses
        .filter { UrlManager.Server::class.java.isAssignableFrom(it) && !it.isInterface }
        .map { it.getField("INSTANCE").get(null) as UrlManager.Server }

    @After
    fun tearDown() {
        Configuration.zone = Configuration.ZoneType.REAL
        Configuration.mirrorUrl = null
    }

    @Test
    fun eachServerGivesItsZonesEndpoint() {
        // Guards against the reflection finding nothing, which would let the loop pass without
        // checking anything.
        assertTrue(servers.size > 20)
        for (zone in Configuration.ZoneType.values()) {
            Configuration.zone = zone
            for (s in servers) {
                val hex = when (zone) {
                    Configuration.ZoneType.REAL -> s.real
                    Configuration.ZoneType.SANDBOX -> s.sandbox
                    Configuration.ZoneType.TEST -> s.test
                    Configuration.ZoneType.DEV -> s.dev
                }
                // Messages name the object and zone only, never the address.
                val base = s.hexToStr(hex)
                // Under each zone, server must equal that zone's string decoded by hexToStr, and a
                // non-empty string must also give an https url with a host and no trailing slash.
                assertTrue("$s $zone", base == s.server)
                if (hex.isEmpty()) continue
                val url = try { URL(base) } catch (e: Exception) { null }
                assertTrue("$s $zone", url?.protocol == "https" && url.host.isNotEmpty() && !base.endsWith("/"))
            }
        }
    }

    @Test
    fun mirrorUrlMapsHostAndPath() {
        UrlManager.setMirrorUrl(JSONObject().put("a.example.com/api/x", "m.example.net/api/x"))
        // Mirror keys are host and path without a scheme. The input's scheme is kept and its query
        // dropped, while a trailing slash, another host or an unparsable input gives null.
        assertEquals("https://m.example.net/api/x", UrlManager.getMirrorUrl("https://a.example.com/api/x?q=1"))
        assertEquals("http://m.example.net/api/x", UrlManager.getMirrorUrl("http://a.example.com/api/x"))
        assertNull(UrlManager.getMirrorUrl("https://a.example.com/api/x/"))
        assertNull(UrlManager.getMirrorUrl("https://b.example.com/api/x"))
        assertNull(UrlManager.getMirrorUrl("not a url"))
        // Cut-off JSON or a blank mirror string also gives null rather than throwing.
        Configuration.mirrorUrl = "{\"a.example.com/api/x\": "
        assertNull(UrlManager.getMirrorUrl("https://a.example.com/api/x"))
        Configuration.mirrorUrl = " "
        assertNull(UrlManager.getMirrorUrl("https://a.example.com/api/x"))
    }
}
