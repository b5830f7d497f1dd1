/*
 * Each public call first checks isLogin and, without a login, answers its listener at once with
 * SocialFacebookNotLoggedIn. Profile and friend reads run as asynchronous Graph requests asking
 * for the same fields, and result turns each response's error into a ResultAPI. Dialogs open on
 * the most recent Activity and report through callback, which maps success, cancel and error to a
 * ResultAPI. Every dialog registers on the single callbackManager, which is created with the first
 * dialog and receives each Activity result from then on.
 */
package com.galvivo.social

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookSdk
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.share.Sharer
import com.facebook.share.model.GameRequestContent
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.GameRequestDialog
import com.facebook.share.widget.ShareDialog
import com.galvivo.HiveActivity
import com.galvivo.ResultAPI
import com.galvivo.SocialFacebook
import com.galvivo.analytics.logger.LoggerImpl
import com.galvivo.ui.OnActivityLifecycle
import org.json.JSONObject

/**
 * SocialFacebook through the Facebook SDK: the login state of the current access token, Graph
 * requests for the profile and friends, the game request dialog and the share dialog.
 */
object SocialFacebookImpl {
    private const val FIELDS = "id,name,email,picture"

    /**
     * Lets Java callers reach the object as an instance.
     */
    @JvmStatic
    fun getInstance(): SocialFacebookImpl = this

    // Dialog results come back through the game's Activity results.
    private val callbackManager: CallbackManager by lazy {
        CallbackManager.Factory.create().also { manager ->
            HiveActivity.registerHiveActivityLifecycleListeners(object : OnActivityLifecycle {
                override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
                    // Every Activity result is passed on whatever its request code; the manager
                    // picks out the dialog results itself.
                    manager.onActivityResult(requestCode, resultCode, data)
                }
            })
        }
    }

    /**
     * False whenever the Facebook SDK is not initialized, without reading the access token in that
     * case.
     */
    fun isLogin(): Boolean = FacebookSdk.isInitialized() && AccessToken.isCurrentAccessTokenActive()

    fun getMyProfile(listener: SocialFacebook.ProfileListener) {
        if (!isLogin()) return listener.onProfile(notLoggedIn(), null)
        // The profile comes back as a one-element list, or null when the request returned no JSON.
        graph(GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken()) { json, response ->
            listener.onProfile(result(response), json?.let { listOf(profile(it)) })
        })
    }

    fun getFriends(listener: SocialFacebook.ProfileListener) {
        if (!isLogin()) return listener.onProfile(notLoggedIn(), null)
        // Friends are mapped in the order of the returned array.
        graph(GraphRequest.newMyFriendsRequest(AccessToken.getCurrentAccessToken()) { friends, response ->
            listener.onProfile(result(response), friends?.let { list -> (0 until list.length()).map { profile(list.getJSONObject(it)) } })
        })
    }

    /** A game request to the given recipients. */
    fun sendMessageFacebook(data: SocialFacebook.SocialFacebookMessage, listener: SocialFacebook.SendMessageFacebookListener) =
        gameRequest(data, null) { result, _ -> listener.onSendMessageFacebook(result) }

    /** A game request inviting friends who do not play the game yet. */
    fun showInvitationDialog(data: SocialFacebook.SocialFacebookMessage, listener: SocialFacebook.ShowInvitationDialogListener) =
        gameRequest(data, GameRequestContent.Filters.APP_NON_USERS) { result, recipients -> listener.onShowInvitationDialog(result, recipients) }

    fun postFacebook(contentUrl: String, listener: SocialFacebook.PostFacebookListener) {
        if (!isLogin()) return listener.onPostFacebook(notLoggedIn())
        ShareDialog(HiveActivity.recentActivity).apply {
            // The share result's value is not used; only the ResultAPI reaches the listener.
            registerCallback(callbackManager, callback<Sharer.Result> { result, _ -> listener.onPostFacebook(result) })
        }.show(ShareLinkContent.Builder().setContentUrl(Uri.parse(contentUrl)).build())
    }

    private fun gameRequest(data: SocialFacebook.SocialFacebookMessage, filters: GameRequestContent.Filters?, onResult: (ResultAPI, List<String>?) -> Unit) {
        if (!isLogin()) return onResult(notLoggedIn(), null)
        val content = GameRequestContent.Builder()
            .setMessage(data.message)
            .setData(data.data)
            .setRecipients(data.recipients?.toList())
            .setTitle(data.dialogTitle)
            .setFilters(filters)
            .build()
        GameRequestDialog(HiveActivity.recentActivity).apply {
            // On success the listener gets the request's recipients; on cancel or error they are
            // null.
            registerCallback(callbackManager, callback<GameRequestDialog.Result> { result, value -> onResult(result, value?.requestRecipients) })
        }.show(content)
    }

    /**
     * Adapts a FacebookCallback to (ResultAPI, value). Success gives a default result with the
     * value; cancel gives SocialCancelDismissDialog and error gives
     * AuthServerResponseNotSuccessful, both with a null value.
     */
    private fun <T> callback(onResult: (ResultAPI, T?) -> Unit) = object : FacebookCallback<T> {
        override fun onSuccess(result: T) = onResult(ResultAPI(), result)
        override fun onCancel() = onResult(ResultAPI(ResultAPI.Code.SocialCancelDismissDialog, "Facebook dialog canceled"), null)
        override fun onError(error: FacebookException) = onResult(ResultAPI(ResultAPI.Code.AuthServerResponseNotSuccessful, error.toString()), null)
    }

    private fun graph(request: GraphRequest) {
        // Replaces the request's parameters, so both profile requests ask only for id, name, email
        // and picture.
        request.parameters = Bundle().apply { putString("fields", FIELDS) }
        request.executeAsync()
    }

    private fun result(response: GraphResponse): ResultAPI {
        val error = response.error ?: return ResultAPI()
        LoggerImpl.w(SocialFacebook.TAG, "[SocialFacebookImpl] graph error: $error")
        // A negative request status means no HTTP status came back, which is reported as NETWORK;
        // otherwise the server did answer and the result is RESPONSE_FAIL.
        return ResultAPI(if (error.requestStatusCode < 0) ResultAPI.NETWORK else ResultAPI.RESPONSE_FAIL, ResultAPI.Code.AuthServerResponseNotSuccessful, error.errorMessage)
    }

    private fun notLoggedIn() = ResultAPI(ResultAPI.Code.SocialFacebookNotLoggedIn, "Facebook is not logged in")

    /**
     * optString gives an empty string for a missing field. The picture URL is read from
     * picture.data.url and is null when picture or data is missing.
     */
    private fun profile(json: JSONObject) = SocialFacebook.ProfileFacebook().apply {
        uid = json.optString("id")
        username = json.optString("name")
        email = json.optString("email")
        profileImageUrl = json.optJSONObject("picture")?.optJSONObject("data")?.optString("url")
    }
}
