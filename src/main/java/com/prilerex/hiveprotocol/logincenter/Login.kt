/*
 * Reads the login answer into fields; isSuccess needs a 2xx exchange and errno 0, and the block_
 * fields are read whatever errno is, coming out empty or 0 when absent.
 */
package com.prilerex.hiveprotocol.logincenter

import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.ProtocolResponse

/**
 * The login center's answer: {"errno", "vid", "sessionkey", "url"}; a blocked user (errno 2000)
 * also has block_title, block_message, block_html_message, block_button, block_action,
 * block_customerButton and block_customerLink.
 */
class Login(raw: Request.Response) {
    val response = Response(raw)

    class Response(raw: Request.Response) : ProtocolResponse(raw) {
        // Defaults to -1 so that an answer without errno never counts as a success.
        val errno: Int = json.optInt("errno", -1)
        // An absent or empty vid becomes null, while an absent sessionkey stays the empty string,
        // so callers must test each one differently.
        val accountVid: String? = json.optString("vid").ifEmpty { null }
        val accountSessionkey: String = json.optString("sessionkey")
        val url: String? = json.optString("url").ifEmpty { null }
        val block_title: String = json.optString("block_title")
        val block_message: String = json.optString("block_message")
        val block_html_message: String = json.optString("block_html_message")
        val block_button: String = json.optString("block_button")
        val block_action: Int = json.optInt("block_action")
        val block_customerButton: String = json.optString("block_customerButton")
        val block_customerLink: String = json.optString("block_customerLink")

        fun isSuccess() = result.isSuccess() && errno == 0
    }
}
