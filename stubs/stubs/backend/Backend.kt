// Stand-in for the SDK's own servers: one loopback HTTP server answering from an in-memory store.
/*
 * Route API (one file per area: stubs/stubs/backend/<Area>Routes.kt):
 *   object IapRoutes {
 *       init {
 *           Backend.route("/api_v4/call") { req -> Backend.reply(JSONObject().put("result", 0)) }
 *           Backend.route({ it.host == URL(UrlManager.PushV4.tokens).host && it.method == "POST" }) { req -> ... }
 *       }
 *   }
 * - Backend.start() (idempotent) starts the server, points https at it (system property
 *   "stubs.backend.port", read by stubs.backend.https.Handler) and loads every `*Routes` object of this
 *   package, so its init block registers its routes. Returns the port.
 * - route(pathSuffix) / route(predicate): the first registered route that matches answers.
 *   Unmatched requests get 404 {"result":-1}.
 * - Req: method, host (the original https host), path, query (decoded map), headers (lower-case
 *   keys), body (String); json = body as JSONObject (empty if not JSON); param(name) = query, json
 *   or form-encoded body.
 * - Reply(status, body, contentType); Backend.reply(json, status = 200) builds a JSON reply.
 * - Backend.store: shared in-memory store (use area-prefixed keys). Backend.requests: request log.
 *   Backend.reset(): clears store and log (routes stay).
 */
package stubs.backend

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class Req(
    val method: String, val host: String, val path: String, val query: Map<String, String>,
    val headers: Map<String, String>, val body: String
) {
    val json: JSONObject by lazy { runCatching { JSONObject(body) }.getOrDefault(JSONObject()) }
    private val form by lazy { if (headers["content-type"].orEmpty().contains("form")) Backend.decode(body) else emptyMap() }
    fun param(name: String): String? = query[name] ?: json.opt(name)?.toString() ?: form[name]
    override fun toString() = "$method $path ${if (body.length > 200) body.take(200) + "..." else body}"
}

class Reply(val status: Int, val body: String, val contentType: String = "application/json; charset=utf-8")

object Backend {
    const val PORT_PROPERTY = "stubs.backend.port"
    const val HOST_HEADER = "X-Original-Host"

    private class Route(val match: (Req) -> Boolean, val answer: (Req) -> Reply)

    private val routes = CopyOnWriteArrayList<Route>()
    val store = ConcurrentHashMap<String, Any>()
    val requests = CopyOnWriteArrayList<Req>()
    private var server: HttpServer? = null

    fun route(pathSuffix: String, answer: (Req) -> Reply) = route({ it.path.endsWith(pathSuffix) }, answer)

    fun route(match: (Req) -> Boolean, answer: (Req) -> Reply) {
        routes.add(Route(match, answer))
    }

    fun reply(json: JSONObject, status: Int = 200) = Reply(status, json.toString())

    internal fun decode(pairs: String) = pairs.split('&').filter { it.isNotEmpty() }.associate {
        val kv = it.split('=', limit = 2)
        URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
    }

    fun reset() {
        store.clear()
        requests.clear()
    }

    @Synchronized
    fun start(): Int {
        val running = server ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
            it.createContext("/") { ex ->
                val uri = ex.requestURI
                val headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") }
                val req = Req(
                    ex.requestMethod, headers[HOST_HEADER.lowercase()] ?: "127.0.0.1", uri.path, decode(uri.rawQuery.orEmpty()), headers,
                    ex.requestBody.readBytes().toString(Charsets.UTF_8)
                )
                requests.add(req)
                val reply = try {
                    routes.firstOrNull { r -> r.match(req) }?.answer?.invoke(req)
                        ?: reply(JSONObject().put("result", -1).put("message", "no route"), 404)
                } catch (e: Exception) {
                    reply(JSONObject().put("result", -1).put("message", e.toString()), 500)
                }
                val bytes = reply.body.toByteArray(Charsets.UTF_8)
                ex.responseHeaders.add("Content-Type", reply.contentType)
                ex.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { out -> out.write(bytes) }
            }
            it.executor = java.util.concurrent.Executors.newCachedThreadPool { r -> Thread(r, "backend").apply { isDaemon = true } }
            it.start()
            server = it
            loadRoutes()
        }
        System.setProperty(PORT_PROPERTY, running.address.port.toString())
        return running.address.port
    }

    private fun loadRoutes() {
        val dir = Backend::class.java.getResource("Backend.class")?.takeIf { it.protocol == "file" } ?: return
        File(dir.toURI()).parentFile.list()?.filter { it.endsWith("Routes.class") }?.sorted()?.forEach {
            Class.forName("stubs.backend." + it.removeSuffix(".class"), true, Backend::class.java.classLoader)
        }
    }
}
