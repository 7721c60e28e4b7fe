// Stand-in for the app's backend (not the real one): friends. Contacts, the phone-contacts lookup, user search by
// phone or id, friend requests (send with greeting, list, accept, reject, delete, read marks, outgoing), remarks, mute,
// delete friend, blacklist, the "add me by" settings (api/settings, a free key/value map per user) and nearby users.
package com.renrorix.chatapp.stub

import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.WeakHashMap
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/** One friend request from [senderId] to [targetId]. */
class FriendRequest(val id: String, val senderId: String, val targetId: String, var message: String, var source: String) {
    /** "pending", "accepted" or "rejected". */
    var status = "pending"
    var isRead = false
    /** Millis of the last send (a repeated request refreshes it). */
    var createdAt = System.currentTimeMillis()
    var requestTime = Store.now()
    /** Deleted from the receiver's list. */
    var deletedByTarget = false
}

/** What [ownerId] keeps about one friend. */
class FriendLink(val ownerId: String, val friendId: String) {
    var remark = ""
    var muted = false
}

/** All friend data of one [Store]. */
class FriendData {
    /** owner id → friend id → link; a friendship is two links. */
    val links = HashMap<String, LinkedHashMap<String, FriendLink>>()
    val requests = LinkedHashMap<String, FriendRequest>()
    /** owner id → the ids they blacklisted, in the order added. */
    val blacklist = HashMap<String, LinkedHashSet<String>>()
    /** user id → settings (add_by_phone, add_by_group, add_by_id, add_by_nearby, and any other key the app sends). */
    val settings = HashMap<String, LinkedHashMap<String, Any?>>()
    /** user id → last location sent to api/nearby. */
    val locations = HashMap<String, Pair<Double, Double>>()
    /** user ids listed as virtual users in nearby results (tests may add some). */
    val virtualUsers = HashSet<String>()
    private var nextRequestId = 1

    fun newRequestId(): String = "fr_${nextRequestId++}"

    fun link(owner: String, friend: String): FriendLink? = links[owner]?.get(friend)
    fun areFriends(a: String, b: String): Boolean = link(a, b) != null && link(b, a) != null

    fun makeFriends(a: String, b: String) {
        links.getOrPut(a) { LinkedHashMap() }.getOrPut(b) { FriendLink(a, b) }
        links.getOrPut(b) { LinkedHashMap() }.getOrPut(a) { FriendLink(b, a) }
    }

    fun unfriend(a: String, b: String) {
        links[a]?.remove(b)
        links[b]?.remove(a)
    }

    fun blocked(owner: String, target: String): Boolean = blacklist[owner]?.contains(target) == true

    /** A missing setting counts as allowed. */
    fun allows(userId: String, key: String): Boolean = settings[userId]?.get(key) as? Boolean ?: true

    /** The name [viewerId] sees for [userId]: the remark when set, else the name. */
    fun displayName(store: Store, viewerId: String, userId: String): String =
        link(viewerId, userId)?.remark?.ifEmpty { null } ?: store.users[userId]?.name ?: ""
}

private val friendDataByStore = WeakHashMap<Store, FriendData>()

/** This store's friend data (handlers run under the store's lock). */
val Store.friendData: FriendData
    get() = synchronized(friendDataByStore) { friendDataByStore.getOrPut(this) { FriendData() } }

/** FriendDTO as the client reads it (network/dto/FriendDTO.kt). */
data class FriendDto(
    val id: String,
    val name: String,
    val avatar: String,
    val status: String,
    val signature: String,
    val age: Int,
    val gender: String,
    val phone: String,
    val region: String,
    val remark: String,
)

/** FriendRequestDTO; sender_id is extra (the client ignores it). */
data class FriendRequestDto(
    val id: String,
    val sender_id: String,
    val sender_name: String,
    val sender_avatar: String,
    val message: String,
    val request_time: String,
    val status: String,
    val is_read: Boolean,
)

data class OutgoingFriendRequestDto(val target_id: String, val status: String, val created_at: String)
data class FriendSettingDto(val remark: String, val is_muted: Boolean, val is_blacklist: Boolean)
data class BlacklistUserDto(val id: String, val name: String, val avatar: String)
data class BlacklistCheckDto(val is_blacklist: Boolean)

data class NearbyUserDto(
    val id: String,
    val name: String,
    val avatar: String,
    val signature: String,
    val age: Int,
    val gender: String,
    val status: String,
    val distance: String,
    val last_active: String,
    val is_virtual: Boolean,
)

/** The setting keys of "添加我的方式", by the request source that uses them. */
private val SOURCE_SETTING = mapOf("phone" to "add_by_phone", "id" to "add_by_id", "group" to "add_by_group", "nearby" to "add_by_nearby")

/** The client reads created_at as "yyyy-MM-dd'T'HH:mm:ss" wall time in GMT+08:00. */
private val OUTGOING_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
private val UTC8 = ZoneOffset.ofHours(8)

const val FRIEND_REQUEST_RETRY_MS = 24 * 60 * 60 * 1000L

fun Call.friendDto(viewerId: String, u: User) = FriendDto(
    id = u.id, name = u.name, avatar = absoluteUrl(u.avatar), status = if (store.isOnline(u)) "在线" else "离线",
    signature = u.signature, age = u.age, gender = u.gender, phone = u.phone, region = u.region,
    remark = store.friendData.link(viewerId, u.id)?.remark ?: "",
)

private fun Call.requestDto(r: FriendRequest): FriendRequestDto {
    val sender = store.users[r.senderId]
    return FriendRequestDto(
        id = r.id, sender_id = r.senderId, sender_name = sender?.name ?: "", sender_avatar = absoluteUrl(sender?.avatar ?: ""),
        message = r.message, request_time = r.requestTime, status = r.status, is_read = r.isRead,
    )
}

/** Friends now: both see the chat; the greeting (or a first line) opens it. */
private fun Call.befriend(a: User, b: User, greeting: String) {
    val fd = store.friendData
    fd.makeFriends(a.id, b.id)
    val data = store.chatData
    val chat = data.chatFor(a.id, b.id) ?: PrivateChat(data.newChatId(), a.id, b.id).also { data.chats[it.id] = it }
    val text = greeting.ifBlank { "我们已经是好友了，开始聊天吧" }
    val m = ChatMessage(
        id = data.newMessageId(), chatId = chat.id, senderId = a.id, content = text, type = "text",
        sendTime = data.nextTime(), seq = data.nextSeq(), burnAfterRead = false,
    )
    chat.messages += m
    data.messages[m.id] = m
    chat.state(a.id).shown = true
    chat.state(b.id).apply {
        shown = true
        unread++
    }
}

/** The request [id] received by [user]. */
private fun Call.receivedRequest(user: User, id: String?): FriendRequest {
    if (id.isNullOrBlank()) fail(400, "缺少申请ID")
    val r = store.friendData.requests[id]
    if (r == null || r.targetId != user.id || r.deletedByTarget) fail(404, "申请不存在")
    return r
}

private fun Call.bool(name: String): Boolean? = json.get(name)?.takeUnless { it.isJsonNull }?.asBoolean

/** Great-circle distance in km. */
private fun distanceKm(a: Pair<Double, Double>, b: Pair<Double, Double>): Double {
    val r = 6371.0
    val dLat = Math.toRadians(b.first - a.first)
    val dLng = Math.toRadians(b.second - a.second)
    val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.first)) * cos(Math.toRadians(b.first)) * sin(dLng / 2).pow(2)
    return 2 * r * asin(sqrt(h))
}

/** "850m" under 1 km, else "1.2km" (the client parses both). */
private fun formatDistance(km: Double): String =
    if (km < 1.0) "${(km * 1000).roundToInt()}m" else "${(km * 10).roundToInt() / 10.0}km"

fun Router.friendRoutes() {
    // ── friends ──

    get("api/contacts") { c ->
        val u = c.requireUser()
        val fd = c.store.friendData
        ok(fd.links[u.id].orEmpty().keys.filter { fd.areFriends(u.id, it) }.mapNotNull { c.store.users[it] }.map { c.friendDto(u.id, it) })
    }

    // The phone's contacts (digits only, CheckContactsRequest): how many of the numbers belong to registered users.
    post("api/contacts/check") { c ->
        c.requireUser()
        val registered = c.store.users.values.mapTo(HashSet()) { it.phone }
        // a number with the country code (86 or 0086 before it) counts as the phone it names
        val phones = c.json.getAsJsonArray("phones")?.map { it.asString }.orEmpty()
            .mapTo(HashSet()) { p -> listOf(p.removePrefix("0086"), p.removePrefix("86")).firstOrNull { it in registered } ?: p }
        ok(mapOf("total" to phones.size, "registered" to phones.count { it in registered }))
    }

    get("api/friends") { c ->
        val u = c.requireUser()
        val fd = c.store.friendData
        ok(fd.links[u.id].orEmpty().keys.filter { fd.areFriends(u.id, it) }.mapNotNull { c.store.users[it] }.map { c.userDto(it) })
    }

    // Exact phone or id; a user who turned that way off is not found.
    get("api/users/search") { c ->
        val u = c.requireUser()
        val keyword = c.queryParam("keyword")?.trim().orEmpty()
        if (keyword.isEmpty()) fail(400, "请输入手机号或ID")
        val fd = c.store.friendData
        val found = c.store.users.values.filter { other ->
            (other.phone == keyword && (other.id == u.id || fd.allows(other.id, "add_by_phone"))) ||
                (other.id == keyword && (other.id == u.id || fd.allows(other.id, "add_by_id")))
        }
        ok(found.map { c.friendDto(u.id, it) })
    }

    get("api/friends/{friend_id}/setting") { c ->
        val u = c.requireUser()
        val id = c.param("friend_id")
        val link = c.store.friendData.link(u.id, id)
        ok(FriendSettingDto(link?.remark ?: "", link?.muted ?: false, c.store.friendData.blocked(u.id, id)))
    }

    put("api/friends/remark") { c ->
        val u = c.requireUser()
        val id = c.str("friend_id").orEmpty()
        val link = c.store.friendData.link(u.id, id) ?: fail(404, "对方不是你的好友")
        link.remark = c.str("remark")?.trim().orEmpty()
        ok(message = "备注已修改")
    }

    put("api/friends/mute") { c ->
        val u = c.requireUser()
        val id = c.str("friend_id").orEmpty()
        val link = c.store.friendData.link(u.id, id) ?: fail(404, "对方不是你的好友")
        link.muted = c.bool("is_muted") ?: false
        ok(message = "ok")
    }

    put("api/friends/blacklist") { c ->
        val u = c.requireUser()
        val id = c.str("friend_id").orEmpty()
        if (id !in c.store.users) fail(404, "用户不存在")
        if (id == u.id) fail(400, "不能拉黑自己")
        val list = c.store.friendData.blacklist.getOrPut(u.id) { LinkedHashSet() }
        if (c.bool("is_blacklist") == true) list += id else list -= id
        ok(message = "ok")
    }

    delete("api/friends/{friend_id}") { c ->
        val u = c.requireUser()
        val id = c.param("friend_id")
        val fd = c.store.friendData
        if (fd.link(u.id, id) == null) fail(404, "对方不是你的好友")
        fd.unfriend(u.id, id)
        c.store.chatData.chatFor(u.id, id)?.state(u.id)?.apply {
            shown = false
            unread = 0
        }
        ok(message = "已删除")
    }

    // ── friend requests ──

    post("api/friend_requests") { c ->
        val u = c.requireUser()
        val targetId = c.str("target_id")?.trim().orEmpty()
        val message = c.str("message").orEmpty()
        val source = c.str("source").orEmpty()
        if (targetId.isEmpty()) fail(400, "缺少对方用户ID")
        if (targetId == u.id) fail(400, "不能添加自己为好友")
        val target = c.store.users[targetId] ?: fail(404, "用户不存在")
        val fd = c.store.friendData
        if (fd.areFriends(u.id, targetId)) fail(400, "对方已经是你的好友")
        if (fd.blocked(u.id, targetId)) fail(403, "你已将对方加入黑名单，请先移出黑名单")
        if (fd.blocked(targetId, u.id)) fail(403, "对方拒绝接收你的好友申请")
        SOURCE_SETTING[source]?.let { key -> if (!fd.allows(targetId, key)) fail(403, "对方已关闭该添加方式") }
        val now = System.currentTimeMillis()
        val mine = fd.requests.values.lastOrNull { it.senderId == u.id && it.targetId == targetId }
        if (mine != null && mine.status == "rejected" && now - mine.createdAt < FRIEND_REQUEST_RETRY_MS) {
            val hours = (FRIEND_REQUEST_RETRY_MS - (now - mine.createdAt) + 3_599_999) / 3_600_000
            fail(400, "对方已拒绝你的申请，请${hours}小时后再试")
        }
        // The other side already asked: both become friends at once.
        val theirs = fd.requests.values.lastOrNull { it.senderId == targetId && it.targetId == u.id && it.status == "pending" }
        if (theirs != null) {
            theirs.status = "accepted"
            c.befriend(target, u, theirs.message)
            return@post ok(message = "已添加为好友")
        }
        if (mine != null && mine.status == "pending") {
            mine.message = message
            mine.source = source
            mine.createdAt = now
            mine.requestTime = Store.now()
            mine.isRead = false
            mine.deletedByTarget = false
        } else {
            fd.requests.values.removeAll { it.senderId == u.id && it.targetId == targetId }
            val r = FriendRequest(fd.newRequestId(), u.id, targetId, message, source)
            fd.requests[r.id] = r
        }
        ok(message = "好友申请已发送")
    }

    get("api/friend_requests") { c ->
        val u = c.requireUser()
        ok(c.store.friendData.requests.values.filter { it.targetId == u.id && !it.deletedByTarget }.reversed().map { c.requestDto(it) })
    }

    get("api/friend_requests/outgoing") { c ->
        val u = c.requireUser()
        ok(c.store.friendData.requests.values.filter { it.senderId == u.id }.map {
            val t = LocalDateTime.ofEpochSecond(it.createdAt / 1000, 0, UTC8)
            OutgoingFriendRequestDto(it.targetId, it.status, t.format(OUTGOING_TIME))
        })
    }

    post("api/friend_requests/accept") { c ->
        val u = c.requireUser()
        val r = c.receivedRequest(u, c.str("request_id"))
        if (r.status != "pending") fail(400, "该申请已处理")
        val sender = c.store.users[r.senderId] ?: fail(404, "用户不存在")
        r.status = "accepted"
        r.isRead = true
        c.befriend(sender, u, r.message)
        ok(message = "已添加为好友")
    }

    post("api/friend_requests/reject") { c ->
        val u = c.requireUser()
        val r = c.receivedRequest(u, c.str("request_id"))
        if (r.status != "pending") fail(400, "该申请已处理")
        r.status = "rejected"
        r.isRead = true
        ok(message = "已拒绝")
    }

    delete("api/friend_requests") { c ->
        val u = c.requireUser()
        c.receivedRequest(u, c.queryParam("request_id")).deletedByTarget = true
        ok(message = "已删除")
    }

    put("api/friend_requests/{request_id}/read") { c ->
        val u = c.requireUser()
        c.receivedRequest(u, c.param("request_id")).isRead = true
        ok(message = "ok")
    }

    // ── blacklist ──

    post("api/blacklist") { c ->
        val u = c.requireUser()
        val id = c.str("black_user_id")?.trim().orEmpty()
        if (id !in c.store.users) fail(404, "用户不存在")
        if (id == u.id) fail(400, "不能拉黑自己")
        c.store.friendData.blacklist.getOrPut(u.id) { LinkedHashSet() } += id
        ok(message = "已加入黑名单")
    }

    delete("api/blacklist/{user_id}") { c ->
        val u = c.requireUser()
        c.store.friendData.blacklist[u.id]?.remove(c.param("user_id"))
        ok(message = "已移出黑名单")
    }

    get("api/blacklist") { c ->
        val u = c.requireUser()
        ok(c.store.friendData.blacklist[u.id].orEmpty().mapNotNull { c.store.users[it] }
            .map { BlacklistUserDto(it.id, it.name, c.absoluteUrl(it.avatar)) })
    }

    get("api/blacklist/check") { c ->
        val u = c.requireUser()
        ok(BlacklistCheckDto(c.store.friendData.blocked(u.id, c.queryParam("target_id").orEmpty())))
    }

    // ── settings ──

    get("api/settings") { c ->
        val u = c.requireUser()
        ok(LinkedHashMap(c.store.friendData.settings[u.id].orEmpty()))
    }

    put("api/settings") { c ->
        val u = c.requireUser()
        val map = c.store.friendData.settings.getOrPut(u.id) { LinkedHashMap() }
        for ((k, v) in c.json.entrySet()) {
            map[k] = when {
                v.isJsonNull -> null
                v.isJsonPrimitive && v.asJsonPrimitive.isBoolean -> v.asBoolean
                v.isJsonPrimitive && v.asJsonPrimitive.isNumber -> v.asNumber
                v.isJsonPrimitive -> v.asString
                else -> v.toString()
            }
        }
        ok(message = "设置已保存")
    }

    // ── nearby ──

    // gender "全部" (or empty) = all, ages 0 = no bound, lat/lng 0 = no location (then only a stored one is used).
    get("api/nearby") { c ->
        val u = c.requireUser()
        val fd = c.store.friendData
        val lat = c.queryParam("lat")?.toDoubleOrNull() ?: 0.0
        val lng = c.queryParam("lng")?.toDoubleOrNull() ?: 0.0
        if (lat != 0.0 || lng != 0.0) fd.locations[u.id] = lat to lng
        val here = fd.locations[u.id] ?: return@get ok(emptyList<NearbyUserDto>())
        val gender = c.queryParam("gender").orEmpty()
        val minAge = c.queryParam("min_age")?.toIntOrNull() ?: 0
        val maxAge = c.queryParam("max_age")?.toIntOrNull() ?: 0
        val list = c.store.users.values.asSequence()
            .filter { it.id != u.id && it.id in fd.locations }
            .filter { !fd.blocked(u.id, it.id) && !fd.blocked(it.id, u.id) }
            .filter { gender.isEmpty() || gender == "全部" || it.gender == gender || it.gender == gender.removeSuffix("生") }
            .filter { minAge == 0 || it.age >= minAge }
            .filter { maxAge == 0 || it.age <= maxAge }
            .map { it to distanceKm(here, fd.locations.getValue(it.id)) }
            .sortedBy { it.second }
            .map { (o, km) ->
                NearbyUserDto(
                    id = o.id, name = o.name, avatar = c.absoluteUrl(o.avatar), signature = o.signature, age = o.age,
                    gender = o.gender.ifEmpty { "未知" }, status = if (c.store.isOnline(o)) "在线" else "离线",
                    distance = formatDistance(km), last_active = "", is_virtual = o.id in fd.virtualUsers,
                )
            }
            .toList()
        ok(list)
    }
}
