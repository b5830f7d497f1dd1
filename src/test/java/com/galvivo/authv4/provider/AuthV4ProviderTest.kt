/*
 * Tests the Line, QQ and WeChat providers, the unsupported providers and AuthV4Impl.disconnect
 * under Robolectric, with a provider config injected in setUp. Every listener appends to results,
 * and next() takes the oldest answer, so each step waits for and consumes one ResultAPI in call
 * order. Line and QQ replies are fed back through HiveActivity.onActivityResult. WeChat's reply
 * goes to WeChatAuthRespHandler directly.
 */
package com.galvivo.authv4.provider

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.galvivo.AuthV4
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.ResultAPI.Code
import com.galvivo.authv4.AuthV4Impl
import com.galvivo.authv4.AuthV4Keys
import com.galvivo.awaitOnMainLooper
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.linecorp.linesdk.auth.LineLoginApi
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.tauth.Tencent
import org.json.JSONObject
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
import org.robolectric.annotation.Config
import stubs.backend.Backend

// Own sandbox: providers read their config once per sandbox.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.galvivo.authv4", "com.tencent.mm"])
class AuthV4ProviderTest {
    private lateinit var activity: Activity
    /**
     * Shared by all four listeners, and next() removes answers from the front.
     */
    private val results = ArrayList<ResultAPI>()
    private val login = AuthV4ProviderAdapter.ProviderLoginListener { results += it }
    private val logout = AuthV4ProviderAdapter.ProviderLogoutListener { results += it }
    private val profile = AuthV4ProviderAdapter.ProviderGetProfileListener { results += it }
    private val friends = AuthV4ProviderAdapter.ProviderFriendsListener { results += it }

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        HiveActivity.onCreate(activity)
        // Writes the static hiveConfigProperties by reflection, with a null receiver, so the
        // providers read this Line, QQ and WeChat config.
        ConfigurationImpl::class.java.getDeclaredField("hiveConfigProperties").apply { isAccessible = true }.set(null, JSONObject(
            """{"providers":{"line":{"@channelId":"1650001"},"qq":{"@id":"101"},"wechat":{"@id":"wx1","@secret":"sec"}}}"""))
    }

    private fun <T> waitFor(get: () -> T?): T = awaitOnMainLooper(500, get)

    /**
     * Removes and returns the oldest answer, waiting up to 500 rounds. Each call consumes one
     * answer, so call order matters.
     */
    private fun next(): ResultAPI = waitFor { results.removeFirstOrNull() }

    /**
     * Waits for the Line login screen started for result, whose request code goes back through
     * lineReply.
     */
    private fun lineScreen() = waitFor { shadowOf(activity).nextStartedActivityForResult }

    /**
     * Answers with RESULT_OK and the given string extras, as the Line screen would.
     */
    private fun lineReply(requestCode: Int, vararg extras: Pair<String, String>) = HiveActivity.onActivityResult(
        activity, requestCode, Activity.RESULT_OK, Intent().apply { extras.forEach { (k, v) -> putExtra(k, v) } })

    @Test
    fun lineLoginProfileAndLogout() {
        AuthV4ProviderLine.login(login)
        lineReply(lineScreen().requestCode, LineLoginApi.EXTRA_STATUS to "CANCEL")
        assertEquals(Code.AuthV4LineCancel, next().code)

        AuthV4ProviderLine.login(login)
        val screen = lineScreen()
        assertEquals(LineLoginApi.ACTION_LOGIN, screen.intent.action)
        // The user id becomes providerUserId, and getProfile later uses the display name.
        lineReply(screen.requestCode, LineLoginApi.EXTRA_STATUS to "SUCCESS",
            LineLoginApi.EXTRA_USER_ID to "U42", LineLoginApi.EXTRA_DISPLAY_NAME to "Mina")
        assertTrue(next().isSuccess)
        assertEquals("U42", AuthV4ProviderLine.myProviderInfo.providerUserId)

        AuthV4ProviderLine.getProfile(profile)
        assertTrue(next().isSuccess)
        assertEquals("Mina", AuthV4ProviderLine.userName)
        // The profile image URL ends with the user id, here /U42.
        assertTrue(AuthV4ProviderLine.userProfileImage.endsWith("/U42"))

        // Without the cached profile the stored token is verified: no login screen.
        AuthV4ProviderLine.lineProfile = null
        AuthV4ProviderLine.login(login)
        assertTrue(next().isSuccess)
        assertNull(shadowOf(activity).nextStartedActivityForResult)

        // After logout the stored login is gone, so the next login opens the screen again.
        AuthV4ProviderLine.logout(logout)
        assertTrue(next().isSuccess)
        assertFalse(AuthV4ProviderLine.isLogIn())
        AuthV4ProviderLine.login(login)
        assertEquals(LineLoginApi.ACTION_LOGIN, lineScreen().intent.action)
    }

    @Test
    fun qqLoginRepliesAndProfile() {
        AuthV4ProviderQQ.activity = activity
        // Sends a Tencent login reply as EXTRA_RESPONSE JSON under REQUEST_LOGIN.
        val reply = { json: String -> HiveActivity.onActivityResult(activity, Tencent.REQUEST_LOGIN, Activity.RESULT_OK,
            Intent().putExtra(Tencent.EXTRA_RESPONSE, json)) }
        AuthV4ProviderQQ.login(login)
        reply("""{"ret":0,"openid":"OPEN01","access_token":"T1"}""")
        assertTrue(next().isSuccess)
        assertEquals("OPEN01", AuthV4ProviderQQ.getMyProviderInfo().providerUserId)
        assertEquals("T1", AuthV4ProviderQQ.getUserToken())

        AuthV4ProviderQQ.getProfile(profile)
        assertTrue(next().isSuccess)
        // The name and image are built from the openid, giving QQ-OPEN01 and a URL ending
        // /OPEN01/100.
        assertEquals("QQ-OPEN01", AuthV4ProviderQQ.userName)
        assertTrue(AuthV4ProviderQQ.userProfileImage.endsWith("/OPEN01/100"))

        AuthV4ProviderQQ.logout(logout)
        assertTrue(next().isSuccess)
        AuthV4ProviderQQ.getProfile(profile)
        assertEquals("Please log in first.", next().message)

        // ret 0 without openid still signs in, with an empty user id.
        AuthV4ProviderQQ.login(login)
        reply("""{"ret":0,"access_token":"T2"}""")
        assertTrue(next().isSuccess)
        assertEquals("", AuthV4ProviderQQ.getMyProviderInfo().providerUserId)

        AuthV4ProviderQQ.logout(logout)
        // The logout answer is discarded, so the next answer belongs to the failing login.
        next()
        AuthV4ProviderQQ.login(login)
        // A nonzero ret ends in AuthV4QQInvalidResponseData.
        reply("""{"ret":100044,"msg":"bad sign"}""")
        assertEquals(Code.AuthV4QQInvalidResponseData, next().code)
    }

    @Test
    fun weChatAuthReply() {
        Backend.start()
        AuthV4ProviderWeChat.login(login)   // no WeChat app on the device
        assertEquals(Code.AuthV4WechatResponseFailLogin, next().code)

        // Builds an ERR_OK reply whose state is the given string and whose code is C- followed by
        // the state.
        val resp = { state: String -> SendAuth.Resp().apply { errCode = BaseResp.ErrCode.ERR_OK; code = "C-$state"; this.state = state } }
        // The listener is set on the provider before each reply, and onResp answers through it.
        AuthV4ProviderWeChat.providerLoginListener = login
        WeChatAuthRespHandler().onResp(resp("share"))
        // A state other than login is refused with the state error message.
        assertEquals("Response's state error", next().message)

        AuthV4ProviderWeChat.providerLoginListener = login
        WeChatAuthRespHandler().onResp(resp("login"))
        assertTrue(next().isSuccess)
        val openId = AuthV4ProviderWeChat.myProviderInfo.providerUserId
        assertTrue(openId.startsWith("o") && AuthV4ProviderWeChat.isLogIn())

        AuthV4ProviderWeChat.getProfile(profile)
        assertTrue(next().isSuccess)
        // The name is WeChat- followed by the openId's last six characters, so an openId of
        // oABC123456 gives WeChat-123456.
        assertEquals("WeChat-" + openId.takeLast(6), AuthV4ProviderWeChat.userName)
        assertTrue(AuthV4ProviderWeChat.userProfileImage.contains(openId))
    }

    @Test
    fun appleTwitterWeiboAreNotSupported() {
        for (p in listOf(AuthV4ProviderSignInApple, AuthV4ProviderTwitter, AuthV4ProviderWeibo)) {
            // Six calls for each provider, and getProfile() has no listener, so it adds nothing.
            p.login(login); p.logout(logout); p.logout(logout, true); p.getProfile(profile); p.getProfile(); p.getFriends(friends)
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Weibo alone answers logout(listener, true).
        assertEquals(13, results.size)
        assertTrue(results.all { it.errorCode == ResultAPI.NOT_SUPPORTED && it.code == Code.AuthV4NotSupportedProviderType })
    }

    @Test
    fun disconnectDropsHiveSession() {
        Property.INSTANCE.setValue(AuthV4Keys.HIVE_SESSION, "S1")
        AuthV4Impl.disconnect(AuthV4.ProviderType.HIVE, object : AuthV4.AuthV4DisconnectListener {
            override fun onAuthV4Disconnect(result: ResultAPI) { results += result }
        })
        assertTrue(next().isSuccess)
        // Disconnecting HIVE must succeed and remove the stored HIVE_SESSION.
        assertNull(Property.INSTANCE.getValue(AuthV4Keys.HIVE_SESSION))
    }
}
