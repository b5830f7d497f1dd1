package com.prilerex.hivecore

import java.net.HttpURLConnection
import java.net.URL

/** One HTTP POST of a body to url, with the given headers, over HttpURLConnection. */
class Request(private val url: String) {
    enum class ContentType(val value: String) {
        JSON("application/json"),
        FORM("application/x-www-form-urlencoded")
    }

    /** How the exchange went: code 0 is an HTTP 2xx answer, -1 no connection or no answer, else the HTTP status. */
    class Result(val code: Int, val message: String) {
        fun isSuccess() = code == 0

        override fun toString() = "Result(code=$code, message=$message)"
    }

    /** The exchange's result, HTTP status (0 when none) and the answer's body (error body included). */
    class Response(val result: Result, val statusCode: Int, val contentString: String)

    private val headers = LinkedHashMap<String, String>()

    fun setHeader(name: String, value: String) {
        headers[name] = value
    }

    fun post(body: String, contentType: ContentType = ContentType.JSON): Response {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = Configuration.getConnectTimeoutSeconds() * 1000
            connection.readTimeout = Configuration.getReadTimeoutSeconds() * 1000
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "${contentType.value}; charset=utf-8")
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            Logger.core("request $url $body")
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val content = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            Logger.core("response $url $status $content")
            Response(if (status in 200..299) Result(0, "OK") else Result(status, "HTTP $status"), status, content)
        } catch (e: Exception) {
            Logger.core("response $url $e")
            Response(Result(-1, e.toString()), 0, "")
        } finally {
            connection?.disconnect()
        }
    }
}
