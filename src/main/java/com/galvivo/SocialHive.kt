package com.galvivo

import com.galvivo.social.SocialHiveImpl
import org.json.JSONObject

/**
 * The social (hub) API: dialogs of the hub site and requests to the social API server.
 */
object SocialHive {
    const val TAG = "SocialHive"

    /** Hub pages a dialog can show; value is the "type" of the dialog JSON. */
    enum class HiveDialogType(val value: String) {
        HOME("home"),
        GAME("game"),
        INQUIRY("inquiry"),
        PROFILE("profile"),
        CHATBOT("chatbot")
    }

    interface ShowPeppermintDialogListener {
        fun onPeppermintDialog(resultAPI: ResultAPI, jsonObject: JSONObject?)
    }

    interface ShowHiveDialogDataListener {
        fun onShowHiveDialogWithData(resultAPI: ResultAPI, responseJsonData: JSONObject?)
    }

    interface AsyncRequestListener {
        fun onComplete(resultAPI: ResultAPI, jsonObject: JSONObject?)
    }

    interface SocialRequestListener {
        fun onComplete(resultAPI: ResultAPI, jsonObject: JSONObject?)
    }

    /** Sends `request` (a path of the social API server) with the given parameters. */
    fun asyncRequest(request: String, jsonObject: JSONObject?, listener: AsyncRequestListener): Int =
        SocialHiveImpl.request(null, request, jsonObject) { result, json -> listener.onComplete(result, json) }

    /** Sends `method` (a path) to the server named by `type` ("friend" or the social API). */
    fun socialRequest(type: String, method: String, jsonObject: JSONObject?, listener: SocialRequestListener): Int =
        SocialHiveImpl.request(type, method, jsonObject) { result, json -> listener.onComplete(result, json) }
}
