/*
 * Tests Protocol against the local Backend stub. One test sets parameters and a header, then
 * checks what reaches the server and the parsed success answer. The other covers a refused answer
 * and a port with nothing listening. The backend is started and reset before each test, so the
 * single request recorded in the first test is its own.
 */
package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Configuration
import com.prilerex.hivecore.HiveKeys
import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.analytics.AnalyticsLog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.Backend
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    @Before
    fun setUp() {
        Backend.start()
        Backend.reset()
    }

    @Test
    fun protocolPostsJsonToItsServerAndParsesTheAnswer() {
        val protocol = Protocol<AnalyticsLog>()
        protocol.setParam(HiveKeys.KEY_appId, "com.example.game")
        protocol.setParam(HiveKeys.KEY_logBody, JSONArray().put(JSONObject().put("n", 1)).put(JSONObject().put("n", 2)))
        // A null value is expected to leave the key out of the sent JSON, as the last assertion
        // checks.
        protocol.setParam(HiveKeys.KEY_did, null)
        protocol.setHeader("Accept", Request.ContentType.JSON.value)
        val answer = protocol.request()

        assertTrue(answer.response.result.isSuccess())
        assertTrue(answer.response.isSuccess)
        val sent = Backend.requests.single()
        val url = URL(UrlManager.Analytics.analyticsLog)
        assertEquals("POST", sent.method)
        assertTrue(url.host == sent.host)
        assertEquals(url.path, sent.path)
        // The recorded request is read with a lower-case header name.
        assertEquals("application/json", sent.headers["accept"])
        assertEquals("com.example.game", sent.json.getString(HiveKeys.KEY_appId))
        assertEquals(2, sent.json.getJSONArray(HiveKeys.KEY_logBody).length())
        assertFalse(sent.json.has(HiveKeys.KEY_did))
    }

    @Test
    fun refusedAnswerAndNoConnectionAreFailures() {
        val latch = CountDownLatch(1)
        var refused: AnalyticsLog? = null
        // No parameters are set, so the body carries no log list. The answer is expected to be a
        // 400 that names the missing logs, and the latch waits up to 10 s for the callback.
        Protocol<AnalyticsLog>().request { refused = it; latch.countDown() }
        assertTrue(latch.await(10, TimeUnit.SECONDS))
        assertEquals(400, refused!!.response.result.code)
        assertFalse(refused!!.response.isSuccess)
        assertTrue(refused!!.response.contentString.contains("no logs"))

        val port = System.getProperty(Backend.PORT_PROPERTY)
        // ServerSocket(0) takes a free port and use closes it at once, so nothing listens there.
        // The 2 s connect timeout bounds the wait before the -1 failure code.
        System.setProperty(Backend.PORT_PROPERTY, java.net.ServerSocket(0).use { it.localPort }.toString())
        val timeout = Configuration.getConnectTimeoutSeconds()
        try {
            Configuration.setConnectTimeoutSeconds(2)
            val down = Protocol<AnalyticsLog>().request().response
            assertEquals(-1, down.result.code)
            assertFalse(down.isSuccess)
        } finally {
            System.setProperty(Backend.PORT_PROPERTY, port)
            Configuration.setConnectTimeoutSeconds(timeout)
        }
    }
}
