// Stand-in for the app's backend (not the real one): all its data, in memory. The router holds this object's lock
// while a handler runs, so handlers read and write it freely.
package com.renrorix.chatapp.stub

import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** One account. Passwords are kept only as a salted SHA-256 hash. */
class User(
    val id: String,
    var phone: String,
    var name: String,
    var salt: ByteArray,
    var passwordHash: String,
) {
    var avatar = ""
    var signature = ""
    var age = 0
    var gender = ""
    var region = ""
    var email = ""
    var inviterId = ""
    var isMember = false
    var memberExpire: String? = null
    var paidMemberExpire: String? = null
    var inviteRewardMember = false
    var nearbyApproved = false

    /** Millis of the last heartbeat (or login); 0 after logout. */
    var lastSeen = 0L
    /** The vendor push token (and its brand) the app last reported. */
    var pushToken = ""
    var pushBrand = ""
    /** The unread count last reported for the launcher badge. */
    var badgeCount = 0
    var failedLogins = 0
    var lockedUntil = 0L
}

/** A code sent by SMS (written to the log), valid until [expiresAt]. */
class SmsCode(val code: String, val type: String, val expiresAt: Long)

class Store {
    val users = LinkedHashMap<String, User>()
    /** token → user id */
    val tokens = HashMap<String, String>()
    /** phone → the last code sent to it */
    val smsCodes = HashMap<String, SmsCode>()
    private var nextUserId = 10001

    fun newUserId(): String = (nextUserId++).toString()

    fun userByPhone(phone: String): User? = users.values.firstOrNull { it.phone == phone }

    fun userForToken(token: String): User? = tokens[token]?.let { users[it] }

    fun issueToken(user: User): String {
        val token = randomHex(32)
        tokens[token] = user.id
        return token
    }

    /** Online while heartbeats keep coming (the app beats every 30 s), unless the user hides it (show_online_status). */
    fun isOnline(user: User): Boolean =
        System.currentTimeMillis() - user.lastSeen < ONLINE_WINDOW_MS && friendData.allows(user.id, "show_online_status")

    /** The last SMS code sent to [phone], for tests. */
    fun smsCode(phone: String): String? = smsCodes[phone]?.code

    companion object {
        const val ONLINE_WINDOW_MS = 90_000L
        private val random = SecureRandom()
        private val timeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

        /** "yyyy-MM-dd HH:mm:ss" in the device (JVM) zone, as the client parses it. */
        fun now(): String = LocalDateTime.now().format(timeFormat)

        fun randomHex(bytes: Int): String {
            val b = ByteArray(bytes)
            random.nextBytes(b)
            return b.joinToString("") { "%02x".format(it) }
        }

        fun newSalt(): ByteArray = ByteArray(16).also { random.nextBytes(it) }

        fun hashPassword(salt: ByteArray, password: String): String {
            val md = MessageDigest.getInstance("SHA-256")
            md.update(salt)
            return md.digest(password.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
        }

        fun sixDigits(): String = "%06d".format(random.nextInt(1_000_000))
    }
}
