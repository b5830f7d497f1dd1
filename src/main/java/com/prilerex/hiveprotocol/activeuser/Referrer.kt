/*
 * Wraps the referrer answer; isSuccess needs a 2xx exchange and an errno of 0, and a missing errno
 * counts as failure.
 */
package com.prilerex.hiveprotocol.activeuser

import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.ProtocolResponse

/** The activeuser gateway's referrer answer: {"errno":0}. */
class Referrer(raw: Request.Response) {
    val response = Response(raw)

    class Response(raw: Request.Response) : ProtocolResponse(raw) {
        val isSuccess: Boolean = succeeded("errno")
    }
}
