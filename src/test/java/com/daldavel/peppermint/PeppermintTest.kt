package com.daldavel.peppermint

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import com.galvivo.HiveActivity
import com.galvivo.awaitOnMainLooper
import com.galvivo.base.Property
import com.galvivo.social.SocialKeys
import com.galvivo.ui.R
import com.prilerex.hiveprotocol.UrlManager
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
import org.robolectric.shadows.ShadowDialog
import stubs.backend.Backend
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class PeppermintTest {
    private lateinit var activity: Activity
    private lateinit var peppermint: Peppermint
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

    private fun waitFor(count: Int) { awaitOnMainLooper(500) { if (results.size >= count) Unit else null } }

    // The shown hub page follows a link, as the page's script would.
    private fun follow(link: String): WebView {
        shadowOf(Looper.getMainLooper()).idle()
        val web = ShadowDialog.getLatestDialog().findViewById<WebView>(R.id.hive_authv4_webview)
        assertTrue(shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link))
        return web
    }

    @Test
    fun authStoresSessionThenAsyncRequestAndLogout() {
        peppermint.auth { results.add(it) }
        val page = URL(UrlManager.SocialWeb.login).openConnection() as HttpURLConnection
        page.doOutput = true
        page.outputStream.use { it.write("""{"appid":"app1"}""".toByteArray()) }
        follow(Regex("href=\"([^\"]+)\"").find(page.inputStream.reader().readText())!!.groupValues[1])
        waitFor(1)
        val login = results[0]!!
        assertEquals("auth", login.getString("type"))
        assertEquals(login.getString("sessionkey"), Property.INSTANCE.getValue(SocialKeys.SESSION_KEY))

        peppermint.asyncRequest("user/me", null) { results.add(it) }
        waitFor(2)
        assertEquals(login.getString("uid"), results[1]!!.getString("uid"))

        peppermint.logout { results.add(it) }
        follow("c2shub://logout")
        waitFor(3)
        assertEquals(0, results[2]!!.getInt("error_code"))
        assertNull(Property.INSTANCE.getValue(SocialKeys.SESSION_KEY))
    }

    @Test
    fun dialogPictureFromGalleryThenClosedByUser() {
        peppermint.showDialog("""{"type":"profile"}""") { results.add(it) }
        val web = follow("c2shub://getpicture?type=gallery&maxLongSize=50&outputFileType=PNG")
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, request.intent.action)
        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        val uri = Uri.parse("content://media/picture/1")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        HiveActivity.onActivityResult(activity, request.requestCode, Activity.RESULT_OK, Intent().setData(uri))
        val callback = shadowOf(web).lastLoadedUrl
        assertTrue(callback, Regex("javascript:window\\['native'\\].getPictureCallback\\('[A-Za-z0-9+/=]{8,}'\\)").matches(callback))

        ShadowDialog.getLatestDialog().onBackPressed()
        waitFor(1)
        assertEquals(2001, results[0]!!.getInt("error_code"))
    }
}
