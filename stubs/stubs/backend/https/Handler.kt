// Stand-in route for https: sends every https request to the loopback backend stand-in when it runs.
package stubs.backend.https

import java.io.IOException
import java.net.Proxy
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler

class Handler : URLStreamHandler() {
    override fun openConnection(u: URL): URLConnection = openConnection(u, Proxy.NO_PROXY)

    override fun openConnection(u: URL, p: Proxy): URLConnection {
        val port = System.getProperty("stubs.backend.port")
            ?: return URL(null, u.toExternalForm(), defaultHandler()).openConnection(p)
        return URL("http", "127.0.0.1", port.toInt(), u.file).openConnection(Proxy.NO_PROXY).apply {
            setRequestProperty("X-Original-Host", u.host)
        }
    }

    override fun getDefaultPort() = 443

    private fun defaultHandler(): URLStreamHandler = try {
        Class.forName("sun.net.www.protocol.https.Handler").getDeclaredConstructor().newInstance() as URLStreamHandler
    } catch (e: ReflectiveOperationException) {
        throw IOException("https is not reachable: no backend running and no default handler", e)
    }
}
