/*
 * Parses the sender ID answer; the outer senderIds is the same list object as response.senderIds.
 */
package com.prilerex.hiveprotocol.pushv4

import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.ProtocolResponse

/** The push server's sender ID answer: {"result":0, "senderIds":[...]}. */
class SenderId(raw: Request.Response) {
    val response = Response(raw)
    val senderIds: ArrayList<String> = response.senderIds

    class Response(raw: Request.Response) : ProtocolResponse(raw) {
        val isSuccess: Boolean = succeeded("result")
        /**
         * With no senderIds array the list is empty; each element is taken with optString, so
         * non-string values become their text.
         */
        val senderIds = ArrayList<String>().apply {
            json.optJSONArray("senderIds")?.let { ids -> for (i in 0 until ids.length()) add(ids.optString(i)) }
        }
    }
}
