// Stand-in for the app's backend (not the real one): an in-memory HTTP server on 127.0.0.1 that the app's tests
// start in-process (StubServer(port = 0).start()) and that runs alone through main (port 8080).
package com.renrorix.chatapp.stub

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.logging.Level
import java.util.logging.Logger

internal val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

class StubServer(private val requestedPort: Int = 0) {
    val store = Store()
    private val router = Router().apply {
        accountRoutes()
        agreementRoutes()
        chatRoutes()
        uploadRoutes()
        profileRoutes()
        postRoutes()
        friendRoutes()
        paymentRoutes()
        groupRoutes(store)
    }
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** The bound port (the chosen one when constructed with 0); valid after [start]. */
    val port: Int get() = server?.address?.port ?: error("server not started")

    /** "http://127.0.0.1:PORT/", what the app's ApiClient.baseUrl is set to. */
    val baseUrl: String get() = "http://127.0.0.1:$port/"

    fun start(): StubServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0)
        val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        http.executor = pool
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        executor = pool
        log.info("Stand-in server listening on $baseUrl")
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        val reply = try {
            val body = exchange.requestBody.readBytes()
            val found = router.find(exchange.requestMethod, exchange.requestURI.rawPath)
                ?: fail(404, "接口不存在")
            val call = Call(exchange, store, baseUrl, found.second, body)
            synchronized(store) { found.first(call) }
        } catch (e: HttpError) {
            Reply(e.status, linkedMapOf<String, Any?>("code" to e.status, "error" to e.message, "message" to e.message) + e.extra)
        } catch (e: Exception) {
            log.log(Level.WARNING, "${exchange.requestMethod} ${exchange.requestURI} failed", e)
            Reply(500, mapOf("code" to 500, "error" to "服务器内部错误", "message" to "服务器内部错误"))
        }
        log.fine { "${exchange.requestMethod} ${exchange.requestURI} -> ${reply.status}" }
        val bytes = gson.toJson(reply.body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /** The java.util.logging logger it writes to, SMS codes included ("SMS code for PHONE: CODE"). */
        const val LOGGER_NAME = "com.renrorix.chatapp.stub"
        internal val log: Logger = Logger.getLogger(LOGGER_NAME)

        /** Runs the stand-in alone: port 8080, or -Dport=N, or the first argument. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.firstOrNull()?.toInt() ?: System.getProperty("port")?.toInt() ?: 8080
            val server = StubServer(port).start()
            println("Stand-in server (not the real backend) on ${server.baseUrl} — Ctrl+C to stop")
            Thread.currentThread().join()
        }
    }
}
