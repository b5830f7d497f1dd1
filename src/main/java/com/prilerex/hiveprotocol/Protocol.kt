package com.prilerex.hiveprotocol

import com.prilerex.hivecore.Request
import com.prilerex.hiveprotocol.activeuser.GetNotice
import com.prilerex.hiveprotocol.activeuser.Referrer
import com.prilerex.hiveprotocol.analytics.AnalyticsLog
import com.prilerex.hiveprotocol.iapv4.Market
import com.prilerex.hiveprotocol.logincenter.Login
import com.prilerex.hiveprotocol.pushv4.AgreementInfo
import com.prilerex.hiveprotocol.pushv4.Opens
import com.prilerex.hiveprotocol.pushv4.SenderId
import com.prilerex.hiveprotocol.pushv4.Tokens
import org.json.JSONObject
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * One server request whose answer is parsed into T. `Protocol<T>()` picks T's URL from UrlManager;
 * the params go out as one JSON object.
 */
class Protocol<T> private constructor(url: String, private val parse: (Request.Response) -> T) {
    companion object {
        private val executor: ExecutorService = Executors.newCachedThreadPool { r -> Thread(r, "HiveProtocol").apply { isDaemon = true } }

        inline operator fun <reified T : Any> invoke(): Protocol<T> = create(T::class.java)

        @PublishedApi
        @Suppress("UNCHECKED_CAST")
        internal fun <T> create(type: Class<T>): Protocol<T> {
            val (url, parse) = when (type) {
                GetNotice::class.java -> UrlManager.ActiveUser.getNotice to ::GetNotice
                Referrer::class.java -> UrlManager.ActiveUser.referrer to ::Referrer
                AnalyticsLog::class.java -> UrlManager.Analytics.analyticsLog to ::AnalyticsLog
                Market::class.java -> UrlManager.IapV4.market to ::Market
                Login::class.java -> UrlManager.LoginCenter.login to ::Login
                AgreementInfo::class.java -> UrlManager.PushV4.agreementInfo to ::AgreementInfo
                Opens::class.java -> UrlManager.PushV4.opens to ::Opens
                SenderId::class.java -> UrlManager.PushV4.senderId to ::SenderId
                Tokens::class.java -> UrlManager.PushV4.tokens to ::Tokens
                else -> throw IllegalArgumentException("no protocol for $type")
            }
            return Protocol(url, parse as (Request.Response) -> T)
        }
    }

    private val params = JSONObject()
    private val request = Request(url)

    /** A null value leaves the param out. */
    fun setParam(key: String, value: Any?) {
        params.put(key, value)
    }

    fun setHeader(name: String, value: String) = request.setHeader(name, value)

    /** Sends now, on the calling thread. */
    fun request(): T = parse(request.post(params.toString()))

    /** Sends on a worker thread and hands the answer to callback there. */
    fun request(callback: (T) -> Unit) {
        executor.execute { callback(request()) }
    }
}

/** The exchange's result and the answer's text, with the answer parsed as JSON (empty when it is not JSON). */
open class ProtocolResponse(raw: Request.Response) {
    val result: Request.Result = raw.result
    val contentString: String = raw.contentString
    protected val json: JSONObject = try { JSONObject(contentString) } catch (e: Exception) { JSONObject() }

    /** The exchange went through and the answer's code field is 0. */
    protected fun succeeded(codeKey: String) = result.isSuccess() && json.optInt(codeKey, -1) == 0

    override fun toString() = "${javaClass.simpleName}(result=$result, content=$contentString)"
}
