// Stand-in for the app's backend (not the real one): profile-side pages. Change password / phone / email, delete
// account, client version check, customer-service messages, invite stats and invite QR code. (api/settings is in
// FriendRoutes.)
package com.renrorix.chatapp.stub

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.WeakHashMap
import javax.imageio.ImageIO

/** One customer-service message (ServiceChatMessageDTO as the client reads it). */
data class ServiceMessageDto(
    val id: String,
    val content: String,
    /** "text" or "image" (content is then the image URL). */
    val type: String,
    /** true when the agent wrote it; the stand-in has no agent, so only tests add such messages. */
    val is_admin: Boolean,
    val created_at: String,
)

/** What these routes keep, one per [Store]. */
class ProfileState {
    /** user id → the customer-service conversation. */
    val serviceMessages = HashMap<String, MutableList<ServiceMessageDto>>()
    /** The newest client version; a client sending a lower version_code gets has_update = true. */
    var latestVersionCode = 1
    var latestVersionName = "1.0"
    var updateLog = ""
    var forceUpdate = false
    var downloadUrl = "https://download.example/api/website/download?type=android"
    /**
     * The names of the groups [userId] owns: account deletion is refused while it is not empty. Group routes
     * set this to read their own data.
     */
    var ownedGroupNames: (Store, String) -> List<String> = { _, _ -> emptyList() }
    /** Run after an account is deleted, for other areas to drop what belongs to it. */
    val onAccountDeleted = ArrayList<(Store, String) -> Unit>()
    private var nextMessageId = 1
    fun newMessageId(): String = "cs_${nextMessageId++}"
}

private val profileStates = WeakHashMap<Store, ProfileState>()

val Store.profile: ProfileState get() = profileStates.getOrPut(this) { ProfileState() }

private val IMAGE_URL = Regex("^https?://\\S+\\.(jpg|jpeg|png|gif|webp)(\\?\\S*)?$", RegexOption.IGNORE_CASE)

/** Checks and uses up the code last sent to [phone] (same rule as register and reset). */
private fun Call.takeSmsCode(phone: String, code: String?) {
    val sent = store.smsCodes[phone]
    if (sent == null || code.isNullOrBlank() || sent.code != code.trim()) fail(400, "验证码错误")
    store.smsCodes.remove(phone)
    if (System.currentTimeMillis() > sent.expiresAt) fail(400, "验证码已过期，请重新获取")
}

private fun Call.checkPassword(u: User, password: String?, msg: String) {
    if (password.isNullOrEmpty() || Store.hashPassword(u.salt, password) != u.passwordHash) fail(400, msg)
}

/** A PNG with the QR code of [text], [size] pixels square. */
private fun qrPng(text: String, size: Int): ByteArray {
    val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1))
    val img = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
    for (x in 0 until matrix.width) for (y in 0 until matrix.height) {
        img.setRGB(x, y, if (matrix.get(x, y)) 0x000000 else 0xFFFFFF)
    }
    return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
}

/**
 * Answers with raw bytes instead of the JSON envelope: the response is written and closed here, and the reply
 * handed back to the router is not sent (its second send fails quietly on the closed exchange).
 */
private fun Call.rawReply(contentType: String, bytes: ByteArray): Reply {
    exchange.responseHeaders.set("Content-Type", contentType)
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
    exchange.close()
    return Reply(200, emptyMap<String, Any>())
}

fun Router.profileRoutes() {
    put("api/password") { c ->
        val u = c.requireUser()
        val newPassword = c.str("new_password").orEmpty()
        c.checkPassword(u, c.str("old_password"), "原密码错误")
        if (newPassword.length < 6) fail(400, "新密码至少6位")
        u.salt = Store.newSalt()
        u.passwordHash = Store.hashPassword(u.salt, newPassword)
        ok(message = "密码修改成功")
    }

    put("api/phone") { c ->
        val u = c.requireUser()
        val phone = c.str("new_phone")?.trim().orEmpty()
        if (!Regex("^\\d{11}$").matches(phone)) fail(400, "请输入正确的11位手机号")
        if (c.store.userByPhone(phone)?.let { it.id != u.id } == true) fail(409, "该手机号已被其他账号使用")
        c.takeSmsCode(phone, c.str("code"))
        u.phone = phone
        ok(message = "手机号已更换")
    }

    put("api/email") { c ->
        val u = c.requireUser()
        val email = c.str("email")?.trim().orEmpty()
        if (!Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$").matches(email)) fail(400, "邮箱格式不正确")
        u.email = email
        ok(message = "邮箱已保存")
    }

    post("api/account/delete") { c ->
        val u = c.requireUser()
        c.checkPassword(u, c.str("password"), "密码错误")
        val owned = c.store.profile.ownedGroupNames(c.store, u.id)
        if (owned.isNotEmpty()) fail(400, "您是${owned.size}个群聊的群主，请先转让或解散群聊后再注销")
        c.store.users.remove(u.id)
        c.store.tokens.values.removeAll { it == u.id }
        c.store.profile.serviceMessages.remove(u.id)
        c.store.profile.onAccountDeleted.forEach { it(c.store, u.id) }
        ok(message = "账号已注销")
    }

    get("api/client/check_version") { c ->
        val p = c.store.profile
        val code = c.queryParam("version_code")?.toIntOrNull() ?: 0
        ok(
            mapOf(
                "has_update" to (p.latestVersionCode > code),
                "version_name" to p.latestVersionName,
                "version_code" to p.latestVersionCode,
                "update_log" to p.updateLog,
                "is_force" to p.forceUpdate,
                "download_url" to p.downloadUrl,
            )
        )
    }

    get("api/customer_service/messages") { c ->
        val u = c.requireUser()
        ok(mapOf("chat_id" to "cs_${u.id}", "messages" to (c.store.profile.serviceMessages[u.id] ?: emptyList())))
    }

    post("api/customer_service/messages") { c ->
        val u = c.requireUser()
        val content = c.str("content")?.trim().orEmpty()
        if (content.isEmpty()) fail(400, "消息内容不能为空")
        val p = c.store.profile
        val msg = ServiceMessageDto(
            id = p.newMessageId(), content = content,
            type = if (IMAGE_URL.matches(content)) "image" else "text",
            is_admin = false, created_at = Store.now(),
        )
        p.serviceMessages.getOrPut(u.id) { ArrayList() } += msg
        ok(msg, "发送成功")
    }

    put("api/customer_service/read") { c ->
        c.requireUser()
        ok(message = "ok")
    }

    // No agent answers here, so nothing is ever unread.
    get("api/customer_service/unread_count") { c ->
        c.requireUser()
        ok(mapOf("count" to 0))
    }

    get("api/admin/status") { c ->
        c.requireUser()
        ok(mapOf("is_online" to false, "admin_name" to "在线客服"))
    }

    get("api/invite/stats") { c ->
        val u = c.requireUser()
        ok(mapOf("invite_count" to c.store.users.values.count { it.inviterId == u.id }))
    }

    get("api/invite/qrcode") { c ->
        val u = c.requireUser()
        val size = (c.queryParam("size")?.toIntOrNull() ?: 512).coerceIn(64, 1024)
        c.rawReply("image/png", qrPng(c.baseUrl + "invite?inviter_id=" + u.id, size))
    }
}
