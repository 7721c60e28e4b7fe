// Stand-in for the app's backend (not the real one): routing table, request wrapper, envelope and token auth.
package com.renrorix.chatapp.stub

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.nio.charset.StandardCharsets.UTF_8

/** What a handler answers: an HTTP status and the JSON body (the envelope). */
class Reply(val status: Int, val body: Any)

/** Thrown by [fail] anywhere in a handler; the router turns it into the error envelope. */
class HttpError(val status: Int, message: String, val extra: Map<String, Any?> = emptyMap()) : RuntimeException(message)

/** Success: HTTP 200 with {"code":200,"message":…,"data":…}; no data (null) only where the client's type is Unit. */
fun ok(data: Any? = null, message: String = "success"): Reply {
    val body = linkedMapOf<String, Any?>("code" to 200, "message" to message)
    if (data != null) body["data"] = data
    return Reply(200, body)
}

/** Failure: a non-2xx status with {"code":status,"error":msg,"message":msg} plus any [extra] fields. */
fun fail(status: Int, msg: String, extra: Map<String, Any?> = emptyMap()): Nothing = throw HttpError(status, msg, extra)

/** One request as a handler sees it: path captures, query, JSON body, headers. */
class Call(
    val exchange: HttpExchange,
    val store: Store,
    val baseUrl: String,
    val params: Map<String, String>,
    private val bodyBytes: ByteArray,
) {
    val method: String get() = exchange.requestMethod
    val query: Map<String, String> = parseQuery(exchange.requestURI.rawQuery)

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun param(name: String): String = params[name] ?: ""
    fun queryParam(name: String): String? = query[name]
    val contentType: String get() = header("Content-Type") ?: ""

    /** The body as a JSON object; an empty body reads as {}. */
    val json: JsonObject by lazy {
        if (bodyBytes.isEmpty()) JsonObject()
        else try {
            JsonParser.parseString(String(bodyBytes, UTF_8)).asJsonObject
        } catch (e: Exception) {
            fail(400, "请求格式错误")
        }
    }

    /** A string field of the JSON body; null when absent or JSON null. */
    fun str(name: String): String? = json.get(name)?.takeUnless { it.isJsonNull }?.asString

    fun int(name: String): Int? = json.get(name)?.takeUnless { it.isJsonNull }?.asInt

    /** The token of "Authorization: Bearer <token>". */
    val token: String? get() = header("Authorization")?.removePrefix("Bearer ")?.trim()

    /** The user whose token the Authorization header carries, else 401. */
    fun requireUser(): User = token?.let { store.userForToken(it) } ?: fail(401, "登录已过期，请重新登录")

    /** Media URLs go out absolute: a stored "/uploads/x" becomes "http://127.0.0.1:PORT/uploads/x". */
    fun absoluteUrl(url: String): String = if (url.startsWith("/")) baseUrl.trimEnd('/') + url else url

    private fun parseQuery(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split('&').filter { it.isNotEmpty() }.associate { pair ->
            val i = pair.indexOf('=')
            val k = if (i < 0) pair else pair.substring(0, i)
            val v = if (i < 0) "" else pair.substring(i + 1)
            URLDecoder.decode(k, UTF_8) to URLDecoder.decode(v, UTF_8)
        }
    }
}

fun requireUser(call: Call): User = call.requireUser()

/**
 * The routing table: method + path pattern ("api/users/{id}"), each with its handler. Where two patterns match one
 * path the one with more literal segments wins ("api/users/search" before "api/users/{id}").
 * Each area adds its routes in its own file as an extension, e.g. `fun Router.accountRoutes()`.
 */
class Router {
    private class Route(val method: String, val segments: List<String>, val handler: (Call) -> Reply) {
        val literals = segments.count { !it.startsWith("{") }

        fun match(method: String, path: List<String>): Map<String, String>? {
            if (method != this.method || path.size != segments.size) return null
            val params = HashMap<String, String>()
            for ((pattern, actual) in segments.zip(path)) {
                if (pattern.startsWith("{") && pattern.endsWith("}")) params[pattern.substring(1, pattern.length - 1)] = actual
                else if (pattern != actual) return null
            }
            return params
        }
    }

    private val routes = ArrayList<Route>()

    fun add(method: String, pattern: String, handler: (Call) -> Reply) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    fun get(pattern: String, handler: (Call) -> Reply) = add("GET", pattern, handler)
    fun post(pattern: String, handler: (Call) -> Reply) = add("POST", pattern, handler)
    fun put(pattern: String, handler: (Call) -> Reply) = add("PUT", pattern, handler)
    fun delete(pattern: String, handler: (Call) -> Reply) = add("DELETE", pattern, handler)

    /** The route for this method and raw path, with its captures decoded; null when none matches. */
    fun find(method: String, rawPath: String): Pair<(Call) -> Reply, Map<String, String>>? {
        val path = rawPath.trim('/').split('/').map { URLDecoder.decode(it.replace("+", "%2B"), UTF_8) }
        return routes.mapNotNull { r -> r.match(method, path)?.let { r to it } }
            .maxByOrNull { it.first.literals }
            ?.let { (r, params) -> r.handler to params }
    }
}

