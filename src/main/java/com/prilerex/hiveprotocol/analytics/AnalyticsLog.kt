/*
 * Wraps the analytics answer; isSuccess is set once at construction and is true only for a 2xx
 * reply whose result field is 0.
 */
package com.prilerex.hiveprotocol.analytics

import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.ProtocolResponse

/** The analytics log server's answer: {"result":0, ...}. */
class AnalyticsLog(raw: Request.Response) {
    val response = Response(raw)

    class Response(raw: Request.Response) : ProtocolResponse(raw) {
        val isSuccess: Boolean = succeeded("result")
    }
}
