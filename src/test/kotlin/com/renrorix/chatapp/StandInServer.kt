package com.renrorix.chatapp

import com.renrorix.chatapp.network.ApiClient
import com.renrorix.chatapp.stub.StubServer
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.rules.ExternalResource

/**
 * Starts the in-process stand-in server on a free loopback port and points the app's ApiClient at it.
 * SMS codes are read from the server's log, as a person running it would.
 */
class StandInServer : ExternalResource() {
    lateinit var server: StubServer
    private val smsCodes = mutableMapOf<String, String>()
    private val logHandler = object : Handler() {
        override fun publish(record: LogRecord) {
            Regex("SMS code for (\\d+): (\\d{6})").find(record.message ?: "")?.let {
                synchronized(smsCodes) { smsCodes[it.groupValues[1]] = it.groupValues[2] }
            }
        }
        override fun flush() {}
        override fun close() {}
    }

    override fun before() {
        Logger.getLogger(StubServer.LOGGER_NAME).addHandler(logHandler)
        server = StubServer().start()
        ApiClient.baseUrl = server.baseUrl
    }

    override fun after() {
        server.stop()
        Logger.getLogger(StubServer.LOGGER_NAME).removeHandler(logHandler)
    }

    /** The code the server logged for this phone since the last read (waits a little for a request on its way). */
    fun smsCode(phone: String): String {
        repeat(100) {
            synchronized(smsCodes) { smsCodes.remove(phone) }?.let { return it }
            Thread.sleep(50)
        }
        error("no SMS code logged for $phone")
    }
}
