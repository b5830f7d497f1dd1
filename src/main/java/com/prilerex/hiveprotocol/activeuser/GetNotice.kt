/*
 * Reads the notice answer into flat fields, each one defaulted so that a missing or non-JSON body
 * still builds an object.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.ProtocolResponse
import org.json.JSONArray

/** The activeuser gateway's notice answer: {"errno":0, "notice":{"show", "action", "title", "message", "button", "url", "remaining_time", "button_list"}}. */
class GetNotice(raw: Request.Response) {
    val response = Response(raw)

    class Response(raw: Request.Response) : ProtocolResponse(raw) {
        // A missing errno reads as -1, so isSuccess fails rather than passing on an empty answer.
        val errno: Int = json.optInt("errno", -1)
        private val notice = json.optJSONObject("notice")
        val notice_show: Int = notice?.optInt("show") ?: 0
        // optInt also parses numeric strings, so an action sent as "3" reads as 3.
        val notice_action: Int = notice?.optInt("action") ?: 0
        val notice_title: String = notice?.optString("title").orEmpty()
        val notice_message: String = notice?.optString("message").orEmpty()
        val notice_button: String = notice?.optString("button").orEmpty()
        val notice_url: String = notice?.optString("url").orEmpty()
        // Defaults to -1 whether the notice object or only this field is missing; the other ints
        // fall back to 0.
        val remaining_time: Int = notice?.optInt("remaining_time", -1) ?: -1
        val button_list: JSONArray? = notice?.optJSONArray("button_list")

        fun isSuccess() = result.isSuccess() && errno == 0
    }
}
