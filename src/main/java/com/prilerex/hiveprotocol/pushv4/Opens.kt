/*
 * Wraps the push opens answer; a transport failure (code -1) or a non-2xx status makes isSuccess
 * false before result is checked.
 */
package com.prilerex.hiveprotocol.pushv4

import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.ProtocolResponse

/** The push server's opens answer: {"result":0, ...}. */
class Opens(raw: Request.Response) {
    val response = Response(raw)

    class Response(raw: Request.Response) : ProtocolResponse(raw) {
        val isSuccess: Boolean = succeeded("result")
    }
}
