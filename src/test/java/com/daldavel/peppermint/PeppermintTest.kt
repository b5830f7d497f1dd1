/*
 * Drives Peppermint's hub flows end to end under Robolectric against Backend: auth with a
 * follow-up request and logout, guest uid and bind, and the picture dialog. Each flow starts with
 * a Peppermint call. Then openHub or follow stands in for the hub page, and the callback JSON
 * lands in results, which waitFor polls by count. openHub replays the POST that PostingWebView
 * recorded and follows the first href of the answer. follow hands a link straight to the dialog
 * web view's client.
 */
package com.daldavel.peppermint

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.awaitOnMainLooper
import com.galvivo.base.Property
import com.galvivo.social.SocialKeys
import com.galvivo.ui.R
import com.galvivo.ui.promotion.news.PostingWebView
import org.json.JSONObject
import com.prilerex.hivecore.HiveCoreInitProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import stubs.backend.Backend
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * PostingWebView is installed as the WebView shadow, and openHub relies on it recording the page's
 * POST as one string, the URL and the body split by the first space.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PostingWebView::class])
class PeppermintTest {
    private lateinit var activity: Activity
    private lateinit var peppermint: Peppermint
    /**
     * Collects every callback JSON in arrival order, and tests read answers by index, so
     * results[1] is the second callback to arrive.
     */
    private val results = ArrayList<JSONObject?>()

    @Before
    fun setUp() {
        Backend.start()
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onCreate(activity)
        peppermint = Peppermint(activity)
        peppermint.initialize("app1", "7", false)
    }

    /**
     * Idles the main looper for up to 500 rounds until results holds count entries. Unit marks
     * readiness because awaitOnMainLooper waits for a non-null value, and it throws AssertionError
     * on timeout.
     */
    private fun waitFor(count: Int) { awaitOnMainLooper(500) { if (results.size >= count) Unit else null } }

    // The shown hub page follows a link, as the page's script would.
    private fun follow(link: String): WebView {
        shadowOf(Looper.getMainLooper()).idle()
        val web = ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.hive_authv4_webview)
        // Calls the client directly and requires true, so the app's handler takes the link instead
        // of the web view loading it.
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        return web
    }

    // The shown hub page loads as the web view would (its POST goes to the server) and follows its link.
    private fun openHub() {
        shadowOf(Looper.getMainLooper()).idle()
        val web = ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.hive_authv4_webview)
        // limit = 2 keeps any spaces inside the body, and the !! fails the test if the page posted
        // nothing.
        val (url, body) = Shadow.extract<PostingWebView>(web).posted!!.split(" ", limit = 2)
        val page = URL(url).openConnection() as HttpURLConnection
        page.doOutput = true
        page.outputStream.use { it.write(body.toByteArray()) }
        follow(Regex("href=\"([^\"]+)\"").find(page.inputStream.reader().readText())!!.groupValues[1])
    }

    @Test
    fun authStoresSessionThenAsyncRequestAndLogout() {
        peppermint.auth { results.add(it) }
        openHub()
        waitFor(1)
        val login = results[0]!!
        assertEquals("auth", login.getString("type"))
        assertEquals(login.getString("sessionkey"), Property.INSTANCE.getValue(SocialKeys.SESSION_KEY))

        peppermint.asyncRequest("user/me", null) { results.add(it) }
        waitFor(2)
        assertEquals(login.getString("uid"), results[1]!!.getString("uid"))
        var failed: ResultAPI? = null
        SocialHive.asyncRequest("no/such/api", null, object : SocialHive.AsyncRequestListener {
            override fun onComplete(resultAPI: ResultAPI, jsonObject: JSONObject?) { failed = resultAPI }
        })
        // An unknown path must fail with AuthServerResponseNotSuccessful, and awaitOnMainLooper
        // returns failed once the listener has set it.
        assertEquals(ResultAPI.Code.AuthServerResponseNotSuccessful, awaitOnMainLooper(500) { failed }.code)

        peppermint.logout { results.add(it) }
        // Logout follows the c2shub link at once, without loading a hub page through openHub.
        follow("c2shub://logout")
        waitFor(3)
        assertEquals(0, results[2]!!.getInt("error_code"))
        assertNull(Property.INSTANCE.getValue(SocialKeys.SESSION_KEY))
    }

    @Test
    fun guestKeepsItsUidAndOnlyAnIssuedGuestBinds() {
        // Records the size n before the call, plays the hub, waits for one more answer and returns
        // results[n]. The first call gives n = 0 and index 0, the next n = 1.
        val hub = { call: () -> Unit -> val n = results.size; call(); openHub(); waitFor(n + 1); results[n]!! }
        val guest = hub { peppermint.guestAcquireUid { results.add(it) } }
        assertEquals("guestAcquireUid", guest.getString("type"))
        assertEquals(guest.getString("sessionkey"), Property.INSTANCE.getValue(SocialKeys.SESSION_KEY))
        val again = hub { peppermint.guestAcquireUid { results.add(it) } }
        assertEquals(guest.getString("uid") to guest.getString("sessionkey"), again.getString("uid") to again.getString("sessionkey"))

        assertEquals(1002, hub { peppermint.guestBind("999999", "s0") { results.add(it) } }.getInt("error_code"))
        val bound = hub { peppermint.guestBind(guest.getString("uid"), guest.getString("sessionkey")) { results.add(it) } }
        assertEquals(0 to guest.getString("uid"), bound.getInt("error_code") to bound.getString("uid"))
    }

    @Test
    fun dialogPictureFromGalleryThenClosedByUser() {
        peppermint.showDialog("""{"type":"profile"}""") { results.add(it) }
        // Following the getpicture link must start a pick activity for result, and its request
        // code is handed back below.
        val web = follow("c2shub://getpicture?type=gallery&maxLongSize=50&outputFileType=PNG")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        val uri = Uri.parse("content://media/picture/1")
        // A 200 by 100 PNG is served for the content URI, so the picked picture can be read
        // through the content resolver.
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        HiveActivity.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, Intent().setData(uri))
        val callback = shadowOf(web).lastLoadedUrl
        // The picture goes back to the page as a javascript: URL calling getPictureCallback with
        // at least 8 Base64 characters, and the URL itself is the failure message.
        assertTrue(callback, Regex("javascript:window\\['native'\\].getPictureCallback\\('[A-Za-z0-9+/=]{8,}'\\)").matches(callback))

        // Back on the dialog is the only thing that ends this flow, and it yields the single
        // callback.
        ShadowDialog.getLatestDialog().onBackPressed()
        waitFor(1)
        assertEquals(2001, results[0]!!.getInt("error_code"))
    }
}
