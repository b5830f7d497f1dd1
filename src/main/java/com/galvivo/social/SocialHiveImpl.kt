/*
 * Two paths share commonParams. showHub opens a hub page in a web dialog on the main thread,
 * sending the parameters as POST data. request POSTs the parameters as JSON from a background
 * thread. Both return 0 at once and answer later through their callback on the main thread. The
 * app id and game index are stored by peppermintInitialize, and the uid and session key by a hub
 * login, so those calls must come first for the servers to receive these values.
 */
package com.galvivo.social

import android.net.Uri
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialHive
import com.galvivo.SocialHive.HiveDialogType
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.authv4.AuthV4WebViewDialog
import com.galvivo.base.Android
import com.galvivo.base.Property
import com.galvivo.configuration.ConfigurationImpl
import com.galvivo.ui.Configuration
import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.UrlManager
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Peppermint (hub) logic: the hub pages in AuthV4WebViewDialog and requests to the social API
 * servers. Every request carries the app id and game index from peppermintInitialize and the hub
 * uid and session key stored by the hub's login scheme.
 */
object SocialHiveImpl {
    /**
     * Message of the cancel result when the dialog finishes without a scheme.
     */
    private const val DIALOG_CLOSED = "Dialog closed."

    /** The third argument is reserved; Peppermint always passes 0. */
    fun peppermintInitialize(appId: String, gameIndex: String, reserved: Int) {
        LoggerImpl.i(SocialHive.TAG, "[SocialHiveImpl] peppermintInitialize appId: $appId, gameIndex: $gameIndex")
        // Kept both in ConfigurationImpl and in Property; commonParams reads only the Property
        // copy.
        ConfigurationImpl.peppermintInitAppId = appId
        Property.INSTANCE.setValue(SocialKeys.APP_ID, appId)
        Property.INSTANCE.setValue(SocialKeys.GAME_INDEX, gameIndex)
    }

    fun peppermintUnInitialize() {
        LoggerImpl.i(SocialHive.TAG, "[SocialHiveImpl] peppermintUnInitialize")
        ConfigurationImpl.peppermintInitAppId = ""
        // Clears the values that commonParams sends as appid and gameindex.
        Property.INSTANCE.setValue(SocialKeys.APP_ID, null)
        Property.INSTANCE.setValue(SocialKeys.GAME_INDEX, null)
    }

    /**
     * The first argument of showHub becomes the result JSON's "type", so listeners can tell which
     * hub call answered.
     */
    fun authHub(listener: SocialHive.ShowPeppermintDialogListener): Int =
        showHub("auth", UrlManager.SocialWeb.login, null) { result, json -> listener.onPeppermintDialog(result, json) }

    fun logoutHub(listener: SocialHive.ShowPeppermintDialogListener): Int =
        showHub("logout", UrlManager.SocialWeb.logout, null) { result, json -> listener.onPeppermintDialog(result, json) }

    fun guestAcquireUid(listener: SocialHive.ShowPeppermintDialogListener): Int =
        showHub("guestAcquireUid", UrlManager.SocialWeb.guestAcquire, null) { result, json -> listener.onPeppermintDialog(result, json) }

    fun guestBind(uid: String, token: String, listener: SocialHive.ShowPeppermintDialogListener): Int =
        showHub("guestBind", UrlManager.SocialWeb.guestBind, JSONObject().put("guest_uid", uid).put("token", token)) { result, json ->
            listener.onPeppermintDialog(result, json)
        }

    /** Shows the hub page named by the JSON's "type"; a type without a HiveDialogType is a hub page path. */
    fun showHiveDialog(json: String, listener: SocialHive.ShowHiveDialogDataListener): Int {
        // Malformed JSON parses to an empty object, and a missing type reads as an empty string.
        val name = parse(json).optString("type")
        val type = HiveDialogType.values().firstOrNull { it.value == name }
        // A known type opens its own page, with a blank url; an unknown name such as "abc" opens
        // undefinedRequest + "abc" under HOME.
        return showHiveDialog(type ?: HiveDialogType.HOME, if (type == null) UrlManager.SocialWeb.undefinedRequest + name else "", json, listener)
    }

    /** Shows `url`, or the page of `type` when url is blank, posting the dialog JSON. */
    fun showHiveDialog(type: HiveDialogType, url: String, json: String, listener: SocialHive.ShowHiveDialogDataListener): Int {
        val page = url.ifBlank {
            // Used as an expression, this when must cover every HiveDialogType, so a new type
            // needs a page here.
            when (type) {
                HiveDialogType.HOME -> UrlManager.SocialWeb.home
                HiveDialogType.GAME -> UrlManager.SocialWeb.game
                HiveDialogType.INQUIRY -> UrlManager.SocialWeb.inquiry
                HiveDialogType.PROFILE -> UrlManager.SocialWeb.profile
                HiveDialogType.CHATBOT -> UrlManager.Chatbot.chat
            }
        }
        // The whole dialog JSON is posted, merged over the common parameters.
        return showHub("dialog", page, parse(json)) { result, data -> listener.onShowHiveDialogWithData(result, data) }
    }

    /** POSTs the common parameters and `params` to a social API server path; the JSON reply goes to onResult on the main thread. */
    fun request(type: String?, path: String, params: JSONObject?, onResult: (ResultAPI, JSONObject?) -> Unit): Int {
        // "friend" paths go to the friend server with a slash added; any other type, null
        // included, appends the path directly to undefinedRequest.
        val url = (if (type == "friend") UrlManager.SocialFriendApi.server + "/" else UrlManager.SocialApi.undefinedRequest) + path
        // The body is built on the calling thread, so Property is read before the worker thread
        // starts.
        val body = commonParams(params).toString()
        LoggerImpl.i(SocialHive.TAG, "[SocialHiveImpl] request $url")
        Thread {
            val (result, json) = try {
                val connection = URL(url).openConnection() as HttpURLConnection
                // The timeout is configured in seconds: 10 gives 10000 ms, used for both
                // connecting and reading.
                connection.connectTimeout = ConfigurationImpl.getHttpConnectTimeout() * 1000
                connection.readTimeout = connection.connectTimeout
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", Request.ContentType.JSON.value)
                connection.outputStream.use { it.write(body.toByteArray()) }
                // Only status 200 counts as success; any other status reports its code, and the
                // body is not read.
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    Pair(ResultAPI(ResultAPI.Code.AuthServerResponseNotSuccessful, "HTTP ${connection.responseCode}"), null)
                } else {
                    Pair(ResultAPI(), JSONObject(connection.inputStream.bufferedReader().use { it.readText() }))
                }
            } catch (e: JSONException) {
                Pair(ResultAPI(ResultAPI.Code.AuthServerResponseNotSuccessful, e.toString()), null)
            } catch (e: Exception) {
                Pair(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthServerResponseNotSuccessful, e.toString()), null)
            }
            // Both outcomes reach onResult on the main thread.
            Android.runOnMainThread(Runnable { onResult(result, json) })
        }.start()
        return 0
    }

    /**
     * Bad input gives an empty object, so the dialog still opens with only the common parameters.
     */
    private fun parse(json: String): JSONObject = try {
        JSONObject(json)
    } catch (e: JSONException) {
        JSONObject()
    }

    // App id, game index, hub uid and session and the game language; params override them.
    private fun commonParams(params: JSONObject?): JSONObject {
        val json = JSONObject()
            .put("appid", Property.INSTANCE.getValue(SocialKeys.APP_ID, ""))
            .put("gameindex", Property.INSTANCE.getValue(SocialKeys.GAME_INDEX, ""))
            .put("uid", Property.INSTANCE.getValue(SocialKeys.UID, ""))
            .put("sessionkey", Property.INSTANCE.getValue(SocialKeys.SESSION_KEY, ""))
            .put("language", Configuration.getGameLanguage())
        // Keys in params replace same-named common ones; passing "uid" sends that value instead of
        // the stored uid.
        params?.keys()?.forEach { json.put(it, params.get(it)) }
        return json
    }

    private fun showHub(type: String, url: String, params: JSONObject?, onResult: (ResultAPI, JSONObject) -> Unit): Int {
        val postData = commonParams(params).toString()
        Android.runOnMainThread(Runnable {
            AuthV4WebViewDialog(HiveActivity.recentActivity, url, postData, null, null,
                AuthV4WebViewDialog.CloseButtonType.TYPE_NORMAL, object : AuthV4WebViewDialog.AuthV4WebViewDialogListener {
                    override fun onWebViewFinish(scheme: String?) {
                        val data = JSONObject().put("type", type)
                        // A null scheme is reported as a cancel, with only "type" in the JSON.
                        if (scheme == null) {
                            onResult(ResultAPI(ResultAPI.Code.SocialCancelDismissDialog, DIALOG_CLOSED), data)
                        } else {
                            // error_code 0 is put before the scheme's parameters, so a scheme
                            // parameter named error_code or type replaces it.
                            onResult(ResultAPI(), hubResult(Uri.parse(scheme), data.put("error_code", 0)))
                        }
                    }

                    override fun onReceivedError(errorCode: Int, description: String?, failingUrl: String?) {
                        // A page load error is reported as NETWORK, with the error's code and
                        // description in the JSON.
                        onResult(ResultAPI(ResultAPI.NETWORK, ResultAPI.Code.AuthServerResponseNotSuccessful, description),
                            JSONObject().put("type", type).put("error_code", errorCode).put("error_msg", description))
                    }
                }).show()
        })
        return 0
    }

    // The scheme's query parameters go into the result; a login keeps the hub uid and session, a logout drops them.
    private fun hubResult(uri: Uri, data: JSONObject): JSONObject {
        // Each query parameter is added as a string; for a repeated name only its first value is
        // kept.
        uri.queryParameterNames.forEach { data.put(it, uri.getQueryParameter(it)) }
        when (uri.host) {
            "login" -> {
                Property.INSTANCE.setValue(SocialKeys.UID, uri.getQueryParameter("uid"))
                Property.INSTANCE.setValue(SocialKeys.SESSION_KEY, uri.getQueryParameter("sessionkey"))
            }
            "logout" -> {
                Property.INSTANCE.setValue(SocialKeys.UID, null)
                Property.INSTANCE.setValue(SocialKeys.SESSION_KEY, null)
            }
        }
        return data
    }
}
