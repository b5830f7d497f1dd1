/*
 * Tests AuthImpl's maintenance notice, login, block popup and terms page under Robolectric, with
 * AuthRoutes scripting Backend's answers per uid and app. Each flow calls AuthImpl with a listener
 * and opens the HiveUiActivity it starts through openUi. Where needed it clicks a dialog button,
 * then awaits the captured ResultAPI. setUp clears the stored vids and session key and sets uid u1
 * and app id APP, so every test starts from the same Property state.
 */
package com.galvivo.auth

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import com.galvivo.Auth
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.awaitOnMainLooper
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.social.SocialKeys
import com.galvivo.ui.HiveUiActivity
import com.galvivo.ui.R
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
import org.robolectric.shadows.ShadowDialog
import stubs.backend.AuthRoutes
import stubs.backend.Backend

@RunWith(RobolectricTestRunner::class)
class AuthImplTest {
    /**
     * Holds the four arguments of one onAuthLogin call.
     */
    private class Login(val result: ResultAPI, val type: Auth.LoginType, val current: Auth.Account?, val used: Auth.Account?)

    @Before
    fun setUp() {
        Robolectric.setupContentProvider(HiveCoreInitProvider::class.java)
        Backend.start()
        Backend.reset()
        /**
         * A shared static flag, reset before every test.
         */
        AuthImpl.isLoginInProgress = false
        listOf(AuthKeys.GUEST_VID, AuthKeys.ACCOUNT_VID, AuthKeys.ACCOUNT_SESSION_KEY).forEach { Property.INSTANCE.setValue(it, null) }
        Property.INSTANCE.setValue(SocialKeys.UID, "u1")
        HiveActivity.onCreate(Robolectric.buildActivity(Activity::class.java).setup().get())
        ConfigurationImpl.setAppId(APP)
    }

    private fun <T> await(get: () -> T?): T = awaitOnMainLooper(500, get)

    /**
     * Waits for the intent AuthImpl starts and builds a HiveUiActivity from it, so its dialog
     * exists.
     */
    private fun openUi(): HiveUiActivity = Robolectric.buildActivity(HiveUiActivity::class.java,
        await { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }).setup().get()

    private fun login(): Login {
        var r: Login? = null
        AuthImpl.login(object : Auth.AuthLoginListener {
            override fun onAuthLogin(resultAPI: ResultAPI, loginType: Auth.LoginType, currentAccount: Auth.Account?, usedAccount: Auth.Account?) {
                r = Login(resultAPI, loginType, currentAccount, usedAccount)
            }
        })
        return await { r }
    }

    /**
     * Registers the notice for APP, runs checkMaintenance, clicks the given button in the popup
     * and returns the result with the activity, which callers check for a started URL and for
     * finishing.
     */
    private fun showNotice(notice: JSONObject, button: Int): Pair<ResultAPI, HiveUiActivity> {
        AuthRoutes.registerNotice(APP, notice)
        var r: ResultAPI? = null
        AuthImpl.checkMaintenance(true, object : Auth.AuthMaintenanceListener {
            override fun onAuthMaintenance(resultAPI: ResultAPI, authMaintenanceInfo: Auth.AuthMaintenanceInfo?) { r = resultAPI }
        })
        val ui = openUi()
        ShadowDialog.getLatestDialog().findViewById<View>(button).performClick()
        return await { r } to ui
    }

    /**
     * The action is put as a string, and button_list adds one Later button with action 3.
     */
    private fun notice(action: Int, url: String, remaining: Int) = JSONObject().put("title", "Maintenance").put("message", "Soon")
        .put("button", "OK").put("action", action.toString()).put("url", url).put("remaining_time", remaining)
        .put("button_list", JSONArray().put(JSONObject().put("action", 3).put("button", "Later").put("url", "")))

    @Test
    fun noticePopupButtonsGiveTheActionCodes() {
        // Action 1 with the main button opens the notice URL from the UI activity and finishes it.
        val (openUrl, ui) = showNotice(notice(1, "https://example.com/maintenance", 60), R.id.hive_popup_main_button)
        assertEquals(ResultAPI.Code.AuthMaintenanceActionOpenURL_DoExit, openUrl.code)
        assertEquals("https://example.com/maintenance", shadowOf(ui).nextStartedActivity.dataString)
        assertTrue(ui.isFinishing)
        assertEquals(ResultAPI.Code.AuthMaintenanceActionDone, showNotice(notice(2, "", 60), R.id.hive_popup_sub_button).first.code)
        // Remaining time 0 is over at once: the click ends in Timeover whatever the action.
        assertEquals(ResultAPI.Code.AuthMaintenanceTimeover_DoExit, showNotice(notice(2, "", 0), R.id.hive_popup_main_button).first.code)
    }

    @Test
    fun loginSuccessConflictResetAndErrors() {
        AuthRoutes.registerAccount("u1", "v1")
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "g9")
        // A stored guest vid g9 next to the account's v1 gives SELECT, with g9 as the current
        // account and v1 as the used one.
        val conflict = login()
        assertEquals(Auth.LoginType.SELECT, conflict.type)
        assertEquals(listOf("g9", "v1"), listOf(conflict.current?.vid, conflict.used?.vid))

        // With GUEST_VID set to "", the same uid logs in as ACCOUNT, and its vid and session key
        // are stored.
        Property.INSTANCE.setValue(AuthKeys.GUEST_VID, "")
        val success = login()
        assertEquals(ResultAPI.Code.Success to Auth.LoginType.ACCOUNT, success.result.code to success.type)
        assertEquals("v1", Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID))
        assertEquals(success.current?.sessionKey, Property.INSTANCE.getValue(AuthKeys.ACCOUNT_SESSION_KEY))

        // An errno reply makes login fail with RESPONSE_FAIL and leaves ACCOUNT_VID as "".
        AuthRoutes.registerLoginErrno("u1", 103)
        assertEquals(ResultAPI.RESPONSE_FAIL, login().result.errorCode)
        assertEquals("", Property.INSTANCE.getValue(AuthKeys.ACCOUNT_VID))

        // An unknown uid gets AuthServerResponseNotSuccessful, and once its login is marked down
        // it gets the network error code instead.
        Property.INSTANCE.setValue(SocialKeys.UID, "nobody")
        assertEquals(ResultAPI.Code.AuthServerResponseNotSuccessful, login().result.code)
        AuthRoutes.registerLoginDown("nobody")
        assertEquals(ResultAPI.Code.AuthNetworkErrorLoginCenterLogin, login().result.code)
    }

    @Test
    fun blockedUserPopupEndsLoginWithTheBlockAction() {
        // The block fields come with the errno reply and fill the popup.
        AuthRoutes.registerLoginErrno("u1", 2000, JSONObject().put("block_title", "Blocked").put("block_message", "Banned")
            .put("block_button", "Exit").put("block_action", 1))
        var r: Login? = null
        AuthImpl.login(object : Auth.AuthLoginListener {
            override fun onAuthLogin(resultAPI: ResultAPI, loginType: Auth.LoginType, currentAccount: Auth.Account?, usedAccount: Auth.Account?) {
                r = Login(resultAPI, loginType, currentAccount, usedAccount)
            }
        })
        openUi()
        val dialog = ShadowDialog.getLatestDialog()
        // The block popup cannot be cancelled, so the login ends through its button.
        assertEquals(false, shadowOf(dialog).isCancelable)
        dialog.findViewById<View>(R.id.hive_popup_main_button).performClick()
        val blocked = await { r }
        assertEquals(ResultAPI.RESPONSE_FAIL, blocked.result.errorCode)
        assertEquals(ResultAPI.Code.AuthMaintenanceActionExit_DoExit, blocked.result.code)
        // The failed result still carries the current account for uid u1.
        assertEquals("u1", blocked.current?.uid)
    }

    @Test
    fun termsPageShowsTheUriAndReportsOnClose() {
        var r: ResultAPI? = null
        AuthImpl.showTerms("https://example.com/terms", object : Auth.AuthShowTermsListener {
            override fun onAuthShowTerms(resultAPI: ResultAPI) { r = resultAPI }
        })
        val controller = Robolectric.buildActivity(HiveUiActivity::class.java,
            await { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }).setup()
        // The page is the content root's first child, holding a WebView at index 0 and a close
        // Button at index 1.
        val root = controller.get().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        assertEquals("https://example.com/terms", shadowOf(root.getChildAt(0) as WebView).lastLoadedUrl)
        (root.getChildAt(1) as Button).performClick()
        assertTrue(controller.get().isFinishing)
        // The activity is taken through pause, stop and destroy before the result is awaited,
        // since the report is expected when the page closes.
        controller.pause().stop().destroy()
        assertTrue(await { r }.isSuccess)
    }

    companion object {
        const val APP = "com.example.game"
    }
}
