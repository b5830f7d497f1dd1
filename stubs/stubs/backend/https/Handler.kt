// Stand-in route for https: sends every https request to the loopback backend stand-in when it runs.
package stubs.backend.https

import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

class Handler : URLStreamHandler() {
    override fun openConnection(u: URL): URLConnection = openConnection(u, Proxy.NO_PROXY)

    override fun openConnection(u: URL, p: Proxy): URLConnection {
        val port = System.getProperty("stubs.backend.port")
            ?: return URL(null, u.toExternalForm(), defaultHandler()).openConnection(p)
        // Unlike the JDK's https handler, this gives a plain HttpURLConnection over http to
        // loopback, so no TLS takes place, a cast to HttpsURLConnection fails, and the proxy
        // argument is ignored.
        return Connection(URL("http", "127.0.0.1", port.toInt(), u.file).openConnection(Proxy.NO_PROXY) as HttpURLConnection).apply {
            setRequestProperty("X-Original-Host", u.host)
        }
    }

    override fun getDefaultPort() = 443

    private fun defaultHandler(): URLStreamHandler = try {
        Class.forName("sun.net.www.protocol.https.Handler").getDeclaredConstructor().newInstance() as URLStreamHandler
    } catch (e: ReflectiveOperationException) {
        throw IOException("https is not reachable: no backend running and no default handler", e)
    }

    // Like Android, a request without a body ignores chunked streaming mode (Facebook sets it on every request; the JDK then fails a GET).
    private class Connection(val c: HttpURLConnection) : HttpURLConnection(c.url) {
        private var chunk = -1

        override fun setChunkedStreamingMode(chunklen: Int) { chunk = chunklen }
        override fun getOutputStream(): OutputStream {
            if (chunk >= 0) c.setChunkedStreamingMode(chunk)
            return c.outputStream
        }
        override fun connect() = c.connect()
        override fun disconnect() = c.disconnect()
        override fun usingProxy() = c.usingProxy()
        override fun getInputStream() = c.inputStream
        override fun getErrorStream() = c.errorStream
        override fun getResponseCode() = c.responseCode
        override fun getResponseMessage() = c.responseMessage
        override fun getHeaderField(name: String?) = c.getHeaderField(name)
        override fun getHeaderField(n: Int) = c.getHeaderField(n)
        override fun getHeaderFieldKey(n: Int) = c.getHeaderFieldKey(n)
        override fun getHeaderFields() = c.headerFields
        override fun getContentType() = c.contentType
        override fun getContentLength() = c.contentLength
        override fun getContentEncoding() = c.contentEncoding
        override fun setRequestProperty(key: String?, value: String?) = c.setRequestProperty(key, value)
        override fun addRequestProperty(key: String?, value: String?) = c.addRequestProperty(key, value)
        override fun getRequestProperty(key: String?) = c.getRequestProperty(key)
        override fun getRequestProperties() = c.requestProperties
        override fun setRequestMethod(method: String?) = c.setRequestMethod(method)
        override fun getRequestMethod() = c.requestMethod
        override fun setDoOutput(dooutput: Boolean) = c.setDoOutput(dooutput)
        override fun getDoOutput() = c.doOutput
        override fun setDoInput(doinput: Boolean) = c.setDoInput(doinput)
        override fun setUseCaches(usecaches: Boolean) = c.setUseCaches(usecaches)
        override fun setConnectTimeout(timeout: Int) = c.setConnectTimeout(timeout)
        override fun getConnectTimeout() = c.connectTimeout
        override fun setReadTimeout(timeout: Int) = c.setReadTimeout(timeout)
        override fun getReadTimeout() = c.readTimeout
        override fun setFixedLengthStreamingMode(contentLength: Int) = c.setFixedLengthStreamingMode(contentLength)
        override fun setFixedLengthStreamingMode(contentLength: Long) = c.setFixedLengthStreamingMode(contentLength)
        override fun setInstanceFollowRedirects(followRedirects: Boolean) = c.setInstanceFollowRedirects(followRedirects)
    }
}
