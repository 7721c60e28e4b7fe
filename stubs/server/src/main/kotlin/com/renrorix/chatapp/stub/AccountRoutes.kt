// Stand-in for the app's backend (not the real one): accounts. SMS codes, register, login by phone or id,
// password reset, logout, profile, user by id, heartbeat, the vendor push token and badge count.
package com.renrorix.chatapp.stub

/** UserDTO as the client reads it (network/dto/UserDTO.kt). */
data class UserDto(
    val id: String,
    val name: String,
    val avatar: String,
    val status: String,
    val signature: String,
    val age: Int,
    val gender: String,
    val phone: String,
    val email: String,
    val region: String,
    val is_member: Boolean,
    val member_expire: String?,
    val invite_reward_member: Boolean,
    val paid_member_expire: String?,
    val nearby_approved: Boolean,
)

/** LoginResponse: the token for the Authorization header and the user. */
data class LoginDto(val token: String, val user: UserDto)

fun Call.userDto(u: User) = UserDto(
    id = u.id, name = u.name, avatar = absoluteUrl(u.avatar),
    status = if (store.isOnline(u)) "在线" else "离线",
    signature = u.signature, age = u.age, gender = u.gender, phone = u.phone, email = u.email, region = u.region,
    is_member = u.isMember, member_expire = u.memberExpire, invite_reward_member = u.inviteRewardMember,
    paid_member_expire = u.paidMemberExpire, nearby_approved = u.nearbyApproved,
)

/** Attempts allowed before a lock; the login screen shows "剩余次数N/8". */
const val MAX_LOGIN_ATTEMPTS = 8
const val LOCK_MS = 15 * 60_000L
const val SMS_CODE_TTL_MS = 5 * 60_000L

private val PHONE = Regex("^\\d{11}$")

/** Checks and uses up the code last sent to [phone]. */
private fun Call.consumeSmsCode(phone: String, code: String?) {
    val sent = store.smsCodes[phone]
    if (sent == null || code.isNullOrBlank() || sent.code != code.trim()) fail(400, "验证码错误")
    if (System.currentTimeMillis() > sent.expiresAt) {
        store.smsCodes.remove(phone)
        fail(400, "验证码已过期，请重新获取")
    }
    store.smsCodes.remove(phone)
}

private fun Call.loginReply(u: User, message: String): Reply {
    u.lastSeen = System.currentTimeMillis()
    return ok(LoginDto(store.issueToken(u), userDto(u)), message)
}

fun Router.accountRoutes() {
    post("api/sms/send") { c ->
        val phone = c.str("phone")?.trim().orEmpty()
        if (!PHONE.matches(phone)) fail(400, "请输入正确的11位手机号")
        val type = c.str("type").orEmpty()
        val code = Store.sixDigits()
        c.store.smsCodes[phone] = SmsCode(code, type, System.currentTimeMillis() + SMS_CODE_TTL_MS)
        // Not delivered: the code is only written to this log.
        StubServer.log.info("SMS code for $phone: $code")
        ok(message = "验证码已发送")
    }

    post("api/register") { c ->
        val phone = c.str("phone")?.trim().orEmpty()
        val password = c.str("password").orEmpty()
        if (!PHONE.matches(phone)) fail(400, "请输入正确的11位手机号")
        if (password.isBlank()) fail(400, "密码不能为空")
        if (c.store.userByPhone(phone) != null) fail(409, "该手机号已注册")
        c.consumeSmsCode(phone, c.str("code"))
        val id = c.store.newUserId()
        val salt = Store.newSalt()
        val name = c.str("name")?.trim().takeUnless { it.isNullOrEmpty() } ?: "用户$id"
        val u = User(id, phone, name, salt, Store.hashPassword(salt, password))
        c.str("inviter_id")?.takeIf { it in c.store.users }?.let { u.inviterId = it }
        c.store.users[id] = u
        c.loginReply(u, "注册成功")
    }

    post("api/login") { c ->
        val password = c.str("password").orEmpty()
        val byId = c.str("login_type") == "id"
        val account = (if (byId) c.str("student_id") else c.str("phone"))?.trim().orEmpty()
        if (account.isEmpty() || password.isEmpty()) fail(400, "请输入账号和密码")
        val u = (if (byId) c.store.users[account] else c.store.userByPhone(account)) ?: fail(404, "账号不存在")
        val now = System.currentTimeMillis()
        if (u.lockedUntil > now) {
            val minutes = (u.lockedUntil - now + 59_999) / 60_000
            fail(403, "密码错误次数过多，请${minutes}分钟后再试", mapOf("remaining" to 0))
        }
        if (Store.hashPassword(u.salt, password) != u.passwordHash) {
            u.failedLogins++
            val remaining = MAX_LOGIN_ATTEMPTS - u.failedLogins
            if (remaining <= 0) {
                u.failedLogins = 0
                u.lockedUntil = now + LOCK_MS
            }
            fail(400, "密码错误", mapOf("remaining" to remaining.coerceAtLeast(0)))
        }
        u.failedLogins = 0
        c.header("X-Device-Name")?.let { StubServer.log.fine("login ${u.id} from $it / ${c.header("X-Device-Model")}") }
        c.loginReply(u, "登录成功")
    }

    post("api/password/reset") { c ->
        val phone = c.str("phone")?.trim().orEmpty()
        val newPassword = c.str("new_password").orEmpty()
        val u = c.store.userByPhone(phone) ?: fail(404, "该手机号未注册")
        if (newPassword.isBlank()) fail(400, "新密码不能为空")
        c.consumeSmsCode(phone, c.str("code"))
        u.salt = Store.newSalt()
        u.passwordHash = Store.hashPassword(u.salt, newPassword)
        u.failedLogins = 0
        u.lockedUntil = 0
        ok(message = "密码已重置")
    }

    post("api/logout") { c ->
        val u = c.requireUser()
        c.store.tokens.remove(c.token)
        if (c.store.tokens.values.none { it == u.id }) u.lastSeen = 0
        ok(message = "已退出登录")
    }

    get("api/profile") { c -> ok(c.userDto(c.requireUser())) }

    put("api/profile") { c ->
        val u = c.requireUser()
        // The multipart form of the same PUT (updateProfileWithAvatar) is not served yet.
        if (c.contentType.startsWith("multipart/")) fail(415, "暂不支持头像上传")
        c.str("name")?.let { if (it.isBlank()) fail(400, "昵称不能为空") else u.name = it.trim() }
        c.str("avatar")?.let { u.avatar = it }
        c.str("signature")?.let { u.signature = it }
        c.int("age")?.let { u.age = it }
        c.str("gender")?.let { u.gender = it }
        c.str("region")?.let { u.region = it }
        ok(c.userDto(u), "资料已更新")
    }

    get("api/users/{id}") { c ->
        val me = c.requireUser()
        val u = c.store.users[c.param("id")] ?: fail(404, "用户不存在")
        val fd = c.store.friendData
        if (u.id != me.id && !fd.areFriends(me.id, u.id) && !fd.allows(u.id, "allow_stranger_view")) fail(403, "对方不允许陌生人查看资料")
        ok(c.userDto(u))
    }

    post("api/heartbeat") { c ->
        c.requireUser().lastSeen = System.currentTimeMillis()
        ok(message = "ok")
    }

    // The vendor push token of the user's device (PushTokenRequest); the stand-in keeps it and pushes nothing.
    post("api/push/token") { c ->
        val u = c.requireUser()
        u.pushToken = c.str("token").orEmpty()
        u.pushBrand = c.str("brand").orEmpty()
        ok()
    }

    // The unread count for the launcher badge (BadgeRefreshRequest, Honor phones); the stand-in keeps the last one.
    post("api/push/badge") { c ->
        c.requireUser().badgeCount = c.int("count") ?: 0
        ok()
    }
}
