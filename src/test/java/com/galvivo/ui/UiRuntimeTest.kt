/*
 * Covers three UI helpers under Robolectric. HiveUiActivity forwards its lifecycle events to the
 * OnActivityLifecycle passed to launch. HiveWebViewClient passes only app-scheme URLs to
 * schemeEvent. Resource.readXmlToJSON turns XML into nested JSON. The activity test builds the
 * screen from the intent that launch started, so the orientation extra and the registered
 * lifecycle reach the activity through that intent.
 */
package com.galvivo.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UiRuntimeTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun hiveUiActivityForwardsItsLifecycle() {
        val calls = ArrayList<String>()
        val lifecycle = object : OnActivityLifecycle {
            override fun onCreate(activity: Activity, savedInstanceState: Bundle?) { calls.add("create") }
            override fun onResume(activity: Activity) { calls.add("resume") }
            override fun onDestroy(activity: Activity) { calls.add("destroy") }
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                calls.add("result $requestCode $resultCode")
            }
            override fun onBackPressed(activity: Activity) = true.also { calls.add("back") }
        }
        // launch starts the activity through the application. Robolectric records the started
        // intent, which is then used to build the activity below.
        HiveUiActivity.launch(app, Intent().putExtra("hive_ui_activity_orientation",
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE), lifecycle)
        val started = shadowOf(app).nextStartedActivity

        val controller = Robolectric.buildActivity(HiveUiActivity::class.java, started).setup()
        val activity = controller.get()
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        val request = Intent(Intent.ACTION_VIEW)
        // The result for request code 7 must reach the handler's onActivityResult with RESULT_OK.
        activity.startActivityForResult(request, 7)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        // The handler's onBackPressed returns true, and the activity is then asserted to keep
        // running.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.finish()
        controller.pause().stop().destroy()
        // Only the five overridden callbacks record anything, so pause and stop add no entries,
        // and the order must match exactly.
        assertEquals(listOf("create", "resume", "result 7 ${Activity.RESULT_OK}", "back", "destroy"), calls)

        // The same intent again has no lifecycle behind it once the first screen ended.
        val again = Robolectric.buildActivity(HiveUiActivity::class.java, started).create().get()
        assertTrue(again.isFinishing)
    }

    @Test
    fun webViewClientHandsOnlyAppSchemesToSchemeEvent() {
        val seen = ArrayList<Scheme>()
        val client = object : HiveWebViewClient() {
            override fun schemeEvent(view: WebView, scheme: Scheme) = seen.add(scheme)
        }
        val view = WebView(app)
        // The hive URL is consumed and parsed into scheme, host and full url. The https URL
        // returns false and reaches no schemeEvent.
        assertTrue(client.shouldOverrideUrlLoading(view, "hive://login?result=1"))
        assertFalse(client.shouldOverrideUrlLoading(view, "https://example.com/page"))
        assertEquals(1, seen.size)
        assertEquals("hive", seen[0].scheme)
        assertEquals("login", seen[0].host)
        assertEquals("hive://login?result=1", seen[0].url)
    }

    @Test
    fun readXmlToJsonKeepsAttributesRepeatsAndText() {
        val xml = """<properties><appId>com.game</appId><companyIndex>1</companyIndex>
            <trackers><tracker name="adjust" key="k1"/><tracker name="appsflyer"/></trackers>
            <providers><qq id="123"/></providers><empty/></properties>"""
        // Attributes become "@"-prefixed keys, and repeated elements become an array. Element text
        // becomes a string, an empty element becomes "", and unclosed XML yields null.
        val json = Resource.readXmlToJSON(xml.byteInputStream())!!.getJSONObject("properties")
        assertEquals("com.game", json.getString("appId"))
        // optInt reads the element's "1" text as the number 1.
        assertEquals(1, json.optInt("companyIndex"))
        val trackers = json.getJSONObject("trackers").getJSONArray("tracker")
        assertEquals("adjust", trackers.getJSONObject(0).getString("@name"))
        assertEquals("appsflyer", trackers.getJSONObject(1).getString("@name"))
        assertEquals("123", json.getJSONObject("providers").getJSONObject("qq").getString("@id"))
        assertEquals("", json.getString("empty"))
        assertNull(Resource.readXmlToJSON("<properties><appId>".byteInputStream()))
    }
}
