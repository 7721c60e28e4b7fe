package com.renrorix.chatapp

import com.renrorix.chatapp.network.ApiClient
import com.renrorix.chatapp.stub.StubServer
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import org.junit.rules.ExternalResource

/**
 * Points the app's ApiClient at the in-process stand-in server on a free loopback port. One server serves every
 * test, so each new account gets a new user id (the app keeps one local database per user id).
 * SMS codes are read from the server's log, as a person running it would.
 */
class StandInServer : ExternalResource() {
    val server: StubServer get() = shared

    override fun before() {
        ApiClient.baseUrl = server.baseUrl
    }

    /** The code the server logged for this phone since the last read (waits a little for a request on its way). */
    fun smsCode(phone: String): String {
        repeat(100) {
            synchronized(smsCodes) { smsCodes.remove(phone) }?.let { return it }
            Thread.sleep(50)
        }
        error("no SMS code logged for $phone")
    }

    private companion object {
        val smsCodes = mutableMapOf<String, String>()
        val shared: StubServer by lazy {
            Logger.getLogger(StubServer.LOGGER_NAME).addHandler(object : Handler() {
                override fun publish(record: LogRecord) {
                    Regex("SMS code for (\\d+): (\\d{6})").find(record.message ?: "")?.let {
                        synchronized(smsCodes) { smsCodes[it.groupValues[1]] = it.groupValues[2] }
                    }
                }
                override fun flush() {}
                override fun close() {}
            })
            StubServer().start()
        }
    }
}
