package com.prilerex.hiveprotocol.iapv4

import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.ProtocolResponse

/** The IAP v4 server's answer (its market list is read from contentString): {"result":0, ...}. */
class Market(raw: Request.Response) {
    val response = Response(raw)

    class Response(raw: Request.Response) : ProtocolResponse(raw) {
        val isSuccess: Boolean = succeeded("result")
    }
}
