// Stand-in for the app's backend (not the real one): one-to-one chats and their messages. Conversations per pair
// with per-user state (shown, unread, pin, mute, cleared point), sending (all types), quote, forward, recall with
// recall events, per-user delete, burn-after-read, clearing, incremental sync (after_time) and read marks; uploads
// (presigned PUT and multipart) with the files served back, and the website config the chat screen reads.
package com.renrorix.chatapp.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** One message of a one-to-one chat. */
/** What a private and a group message share: the sender, the burn and recall state, who deleted it. */
abstract class StoredMessage(
    val id: String,
    val senderId: String,
    val content: String,
    val type: String,
    val sendTime: String,
    val seq: Long,
    val burnAfterRead: Boolean,
    val cardUserId: String,
    val cardUserName: String,
    val cardUserAvatar: String,
    val quoteMessageId: String,
) {
    var isBurned = false
    var isRecalled = false
    var recallTime = ""
    /** Users who deleted this message for themselves. */
    val deletedFor = HashSet<String>()
}

class ChatMessage(
    id: String,
    val chatId: String,
    senderId: String,
    content: String,
    type: String,
    sendTime: String,
    seq: Long,
    burnAfterRead: Boolean,
    cardUserId: String = "",
    cardUserName: String = "",
    cardUserAvatar: String = "",
    quoteMessageId: String = "",
) : StoredMessage(id, senderId, content, type, sendTime, seq, burnAfterRead, cardUserId, cardUserName, cardUserAvatar, quoteMessageId)

/** The sender recalls [m] within 2 minutes of sending it. */
fun Call.recall(u: User, m: StoredMessage): Reply {
    if (m.senderId != u.id) fail(403, "只能撤回自己的消息")
    if (!m.isRecalled) {
        val sent = LocalDateTime.parse(m.sendTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        if (LocalDateTime.now().isAfter(sent.plusMinutes(2))) fail(400, "只能撤回2分钟内的消息")
        m.isRecalled = true
        m.recallTime = store.chatData.nextTime()
    }
    return ok(RecallResultDto(m.id), "已撤回")
}

/** Burns a burn-after-reading message for everyone. */
fun burn(m: StoredMessage): Reply {
    if (!m.burnAfterRead) fail(400, "不是阅后即焚消息")
    m.isBurned = true
    return ok(message = "已销毁")
}

/** What one member of a chat sees of it. */
class ChatMemberState {
    /** Listed in that user's chat list (off until they open it or a message arrives; off again after a delete). */
    var shown = false
    var unread = 0
    var pinned = false
    var muted = false
    /** Messages up to this sequence number are gone for this user (delete chat / clear chat). */
    var clearedSeq = 0L
}

/** A conversation between two users; its id is shared by both. */
class PrivateChat(val id: String, val userA: String, val userB: String) {
    val messages = ArrayList<ChatMessage>()
    val states = hashMapOf(userA to ChatMemberState(), userB to ChatMemberState())

    fun has(userId: String) = userId == userA || userId == userB
    fun other(userId: String) = if (userId == userA) userB else userA
    fun state(userId: String): ChatMemberState = states.getValue(userId)

    /** The messages [userId] still sees, oldest first. */
    fun visibleTo(userId: String): List<ChatMessage> {
        val cleared = state(userId).clearedSeq
        return messages.filter { it.seq > cleared && userId !in it.deletedFor }
    }
}

/** All chat data of one [Store]. */
class ChatData {
    val chats = LinkedHashMap<String, PrivateChat>()
    val messages = HashMap<String, ChatMessage>()
    private var nextChatId = 1
    private var nextMessageId = 1
    private var seq = 0L
    private var lastTime: LocalDateTime? = null

    fun newChatId(): String = "chat_${nextChatId++}"
    fun newMessageId(): String = "msg_${nextMessageId++}"
    fun nextSeq(): Long = ++seq

    /**
     * The time for a new message or recall: now, but always later than the previous one, so that clients
     * syncing with "after_time" / "since" (times to the second) never miss one sent in the same second.
     */
    fun nextTime(): String {
        val now = LocalDateTime.now().withNano(0)
        val last = lastTime
        val t = if (last != null && !now.isAfter(last)) last.plusSeconds(1) else now
        lastTime = t
        return t.format(TIME_FORMAT)
    }

    fun chatFor(a: String, b: String): PrivateChat? = chats.values.firstOrNull { it.has(a) && it.has(b) }

    companion object {
        private val TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
    }
}

private val chatDataByStore = WeakHashMap<Store, ChatData>()

/** This store's chats and messages (handlers run under the store's lock). */
val Store.chatData: ChatData
    get() = synchronized(chatDataByStore) { chatDataByStore.getOrPut(this) { ChatData() } }

/** ChatMessageDTO as the client reads it; is_self is relative to the viewer. */
data class ChatMessageDto(
    val id: String,
    val chat_id: String,
    val content: String,
    val type: String,
    val sender_id: String,
    val sender_name: String,
    val sender_avatar: String,
    val send_time: String,
    val is_self: Boolean,
    val is_burn_after_read: Boolean,
    val is_burned: Boolean,
    val is_recalled: Boolean,
    val recalled_content: String,
    val card_user_id: String,
    val card_user_name: String,
    val card_user_avatar: String,
)

/** ChatConversationDTO: one entry of the viewer's chat list. */
data class ChatConversationDto(
    val id: String,
    val target_id: String,
    val target_name: String,
    val target_avatar: String,
    val last_message: String,
    val last_time: String,
    val unread_count: Int,
    val is_muted: Boolean,
)

data class ChatIdDto(val id: String)
data class RecallEventDto(val message_id: String, val chat_id: String, val recall_time: String)
data class RecallResultDto(val message_id: String)
data class SyncMessagesDto(val messages: List<ChatMessageDto>)

/** Message types the client knows. */
private val MESSAGE_TYPES = setOf("text", "emoji", "image", "video", "voice", "card", "group_card", "post_share", "system")

fun Call.messageDto(m: ChatMessage, viewerId: String): ChatMessageDto {
    val sender = store.users[m.senderId]
    val self = m.senderId == viewerId
    return ChatMessageDto(
        id = m.id, chat_id = m.chatId,
        // A recalled message's text stays only with its sender.
        content = if (m.isRecalled && !self) "" else m.content,
        type = m.type, sender_id = m.senderId, sender_name = sender?.name ?: "",
        sender_avatar = absoluteUrl(sender?.avatar ?: ""), send_time = m.sendTime, is_self = self,
        is_burn_after_read = m.burnAfterRead, is_burned = m.isBurned, is_recalled = m.isRecalled,
        recalled_content = if (m.isRecalled && self) m.content else "",
        card_user_id = m.cardUserId, card_user_name = m.cardUserName, card_user_avatar = m.cardUserAvatar,
    )
}

/** The chat-list preview of a message as [viewerId] sees it. */
fun previewOf(m: ChatMessage, viewerId: String): String = when {
    m.isRecalled -> if (m.senderId == viewerId) "你撤回了一条消息" else "对方撤回了一条消息"
    m.burnAfterRead -> "[阅后即焚]"
    else -> when (m.type) {
        "image" -> "[图片]"
        "video" -> "[视频]"
        "voice" -> "[语音]"
        "emoji" -> "[表情]"
        "card" -> "[个人名片]"
        "group_card" -> "[群聊]"
        "post_share" -> "[帖子]"
        else -> m.content
    }
}

/** The chat [chatId] (query or body), which the caller must belong to. */
private fun Call.memberChat(user: User, chatId: String?): PrivateChat {
    if (chatId.isNullOrBlank()) fail(400, "缺少会话ID")
    val chat = store.chatData.chats[chatId] ?: fail(404, "会话不存在")
    if (!chat.has(user.id)) fail(403, "无权访问该会话")
    return chat
}

/** A message of a chat the caller belongs to. */
private fun Call.memberMessage(user: User, messageId: String?): Pair<PrivateChat, ChatMessage> {
    if (messageId.isNullOrBlank()) fail(400, "缺少消息ID")
    val m = store.chatData.messages[messageId] ?: fail(404, "消息不存在")
    val chat = store.chatData.chats[m.chatId] ?: fail(404, "会话不存在")
    if (!chat.has(user.id) || user.id in m.deletedFor) fail(404, "消息不存在")
    return chat to m
}

/** Adds a message from [sender] to [chat]: both see the chat again and the other side's unread grows. */
private fun Call.postMessage(
    chat: PrivateChat,
    sender: User,
    content: String,
    type: String,
    burnAfterRead: Boolean = false,
    cardUserId: String = "",
    cardUserName: String = "",
    cardUserAvatar: String = "",
    quoteMessageId: String = "",
): Reply {
    if (type !in MESSAGE_TYPES) fail(400, "不支持的消息类型")
    if (content.isBlank() && type == "text") fail(400, "消息内容不能为空")
    if (store.friendData.blocked(chat.other(sender.id), sender.id)) fail(403, "消息已发出，但被对方拒收了")
    val data = store.chatData
    val m = ChatMessage(
        id = data.newMessageId(), chatId = chat.id, senderId = sender.id, content = content, type = type,
        sendTime = data.nextTime(), seq = data.nextSeq(), burnAfterRead = burnAfterRead,
        cardUserId = cardUserId, cardUserName = cardUserName, cardUserAvatar = cardUserAvatar,
        quoteMessageId = quoteMessageId,
    )
    chat.messages += m
    data.messages[m.id] = m
    chat.state(sender.id).shown = true
    chat.state(chat.other(sender.id)).apply {
        shown = true
        unread++
    }
    return ok(messageDto(m, sender.id), "发送成功")
}

private fun Call.boolQuery(name: String): Boolean = when (queryParam(name)?.lowercase()) {
    "true", "1" -> true
    "false", "0" -> false
    else -> fail(400, "参数错误")
}

fun Router.chatRoutes() {
    // ── conversations ──

    get("api/chats") { c ->
        val u = c.requireUser()
        val list = c.store.chatData.chats.values
            .filter { it.has(u.id) && it.state(u.id).shown }
            .map { chat ->
                val st = chat.state(u.id)
                val other = c.store.users[chat.other(u.id)]
                val last = chat.visibleTo(u.id).lastOrNull()
                ChatConversationDto(
                    id = chat.id, target_id = chat.other(u.id), target_name = other?.name ?: "",
                    target_avatar = c.absoluteUrl(other?.avatar ?: ""),
                    last_message = last?.let { previewOf(it, u.id) } ?: "", last_time = last?.sendTime ?: "",
                    unread_count = st.unread, is_muted = st.muted,
                )
            }
            .sortedByDescending { it.last_time }
        ok(list)
    }

    post("api/chats/get_or_create") { c ->
        val u = c.requireUser()
        val targetId = c.str("target_id")?.trim().orEmpty()
        if (targetId.isEmpty()) fail(400, "缺少对方用户ID")
        if (targetId == u.id) fail(400, "不能和自己聊天")
        if (targetId !in c.store.users) fail(404, "用户不存在")
        val data = c.store.chatData
        val chat = data.chatFor(u.id, targetId)
            ?: PrivateChat(data.newChatId(), u.id, targetId).also { data.chats[it.id] = it }
        chat.state(u.id).shown = true
        ok(ChatIdDto(chat.id))
    }

    delete("api/chats") { c ->
        val u = c.requireUser()
        val chat = c.memberChat(u, c.queryParam("chat_id"))
        chat.state(u.id).apply {
            shown = false
            unread = 0
            clearedSeq = chat.messages.lastOrNull()?.seq ?: clearedSeq
        }
        ok(message = "已删除")
    }

    put("api/chats/read") { c ->
        val u = c.requireUser()
        c.memberChat(u, c.queryParam("chat_id")).state(u.id).unread = 0
        ok(message = "ok")
    }

    put("api/chats/pin") { c ->
        val u = c.requireUser()
        val pinned = c.boolQuery("pinned")
        c.memberChat(u, c.queryParam("chat_id")).state(u.id).pinned = pinned
        ok(message = if (pinned) "已置顶" else "已取消置顶")
    }

    put("api/chats/mute") { c ->
        val u = c.requireUser()
        val muted = c.boolQuery("muted")
        c.memberChat(u, c.queryParam("chat_id")).state(u.id).muted = muted
        ok(message = if (muted) "已开启消息免打扰" else "已关闭消息免打扰")
    }

    // ── messages ──

    get("api/messages") { c ->
        val u = c.requireUser()
        val chat = c.memberChat(u, c.queryParam("chat_id"))
        ok(chat.visibleTo(u.id).map { c.messageDto(it, u.id) })
    }

    post("api/messages") { c ->
        val u = c.requireUser()
        val chat = c.memberChat(u, c.str("chat_id"))
        c.postMessage(
            chat, u, c.str("content").orEmpty(), c.str("type")?.ifBlank { null } ?: "text",
            burnAfterRead = c.json.get("is_burn_after_read")?.takeUnless { it.isJsonNull }?.asBoolean ?: false,
            cardUserId = c.str("card_user_id").orEmpty(), cardUserName = c.str("card_user_name").orEmpty(),
            cardUserAvatar = c.str("card_user_avatar").orEmpty(),
        )
    }

    post("api/messages/quote") { c ->
        val u = c.requireUser()
        val chat = c.memberChat(u, c.str("chat_id"))
        val quoteId = c.str("quote_message_id").orEmpty()
        val quoted = c.store.chatData.messages[quoteId]
        if (quoted == null || quoted.chatId != chat.id) fail(404, "引用的消息不存在")
        c.postMessage(chat, u, c.str("content").orEmpty(), c.str("type")?.ifBlank { null } ?: "text", quoteMessageId = quoteId)
    }

    post("api/messages/forward") { c ->
        val u = c.requireUser()
        // The source may also be a message of a group the caller is in (forwarded from the group room to a friend).
        val source = c.store.groupData.messages[c.str("message_id")]?.let { c.memberGroupMessage(u, it.id).second }
            ?: c.memberMessage(u, c.str("message_id")).second
        if (source.isRecalled) fail(400, "消息已撤回，无法转发")
        if (source.burnAfterRead) fail(400, "阅后即焚消息不能转发")
        val target = c.memberChat(u, c.str("to_chat_id"))
        c.postMessage(
            target, u, source.content, source.type, cardUserId = source.cardUserId,
            cardUserName = source.cardUserName, cardUserAvatar = source.cardUserAvatar,
        )
    }

    put("api/messages/recall") { c ->
        val u = c.requireUser()
        c.recall(u, c.memberMessage(u, c.queryParam("message_id")).second)
    }

    delete("api/messages/{message_id}") { c ->
        val u = c.requireUser()
        val (_, m) = c.memberMessage(u, c.param("message_id"))
        m.deletedFor += u.id
        ok(message = "已删除")
    }

    post("api/messages/{message_id}/burn") { c ->
        val u = c.requireUser()
        burn(c.memberMessage(u, c.param("message_id")).second)
    }

    post("api/messages/{message_id}/burn_view") { c ->
        val u = c.requireUser()
        val (_, m) = c.memberMessage(u, c.param("message_id"))
        if (!m.burnAfterRead) fail(400, "不是阅后即焚消息")
        // Read by its recipient: from now on it shows as burned on both sides.
        if (m.senderId != u.id) m.isBurned = true
        ok(message = "ok")
    }

    post("api/messages/clear_chat") { c ->
        val u = c.requireUser()
        val chat = c.memberChat(u, c.str("chat_id"))
        chat.state(u.id).apply {
            clearedSeq = chat.messages.lastOrNull()?.seq ?: clearedSeq
            unread = 0
        }
        ok(message = "已清空")
    }

    post("api/messages/clear_all") { c ->
        val u = c.requireUser()
        c.store.chatData.chats.values.filter { it.has(u.id) }.forEach { chat ->
            chat.state(u.id).apply {
                clearedSeq = chat.messages.lastOrNull()?.seq ?: clearedSeq
                unread = 0
            }
        }
        ok(message = "已清空")
    }

    get("api/messages/sync") { c ->
        val u = c.requireUser()
        val after = c.queryParam("after_time").orEmpty()
        val list = c.store.chatData.chats.values
            .filter { it.has(u.id) }
            .flatMap { it.visibleTo(u.id) }
            .filter { it.sendTime > after }
            .sortedBy { it.seq }
            .map { c.messageDto(it, u.id) }
        ok(SyncMessagesDto(list))
    }

    get("api/recall_events") { c ->
        val u = c.requireUser()
        val since = c.queryParam("since").orEmpty()
        val list = c.store.chatData.chats.values
            .filter { it.has(u.id) }
            .flatMap { chat -> chat.messages.filter { it.isRecalled && it.recallTime > since } }
            .sortedBy { it.recallTime }
            .map { RecallEventDto(it.id, it.chatId, it.recallTime) }
        ok((list + c.groupRecallEvents(u.id, since)).sortedBy { it.recall_time })
    }
}

// ── uploads ──

/**
 * Uploaded files, kept in memory and served back by a small second HTTP server on 127.0.0.1: the router only
 * answers JSON envelopes, so raw file bytes (PUT bodies in, GET bodies out) go through this one.
 * "PUT /files/KEY" stores a file (the presigned upload_url), "GET /files/KEY" returns it (the public_url).
 */
object UploadFiles {
    private class StoredFile(val contentType: String, val bytes: ByteArray)

    private val files = ConcurrentHashMap<String, StoredFile>()
    private var server: HttpServer? = null
    private var nextId = 1

    /** "http://127.0.0.1:PORT/files/", starting the file server on first use. */
    @Synchronized
    fun filesUrl(): String {
        val http = server ?: HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).also {
            it.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-files").apply { isDaemon = true } }
            it.createContext("/files/") { ex -> handle(ex) }
            it.start()
            server = it
        }
        return "http://127.0.0.1:${http.address.port}/files/"
    }

    /** A new object key "SCOPE/TYPE/N_RANDOM.EXT". */
    @Synchronized
    fun newKey(scope: String, type: String, ext: String): String {
        val cleanExt = ext.trim().removePrefix(".").filter { it.isLetterOrDigit() }.ifEmpty { "bin" }
        return "${scope.ifBlank { "private" }}/$type/${nextId++}_${Store.randomHex(4)}.$cleanExt"
    }

    fun put(key: String, contentType: String, bytes: ByteArray) {
        files[key] = StoredFile(contentType, bytes)
    }

    /** Stores [bytes] under a new key and returns its absolute GET address. */
    fun store(scope: String, type: String, fileName: String, contentType: String, bytes: ByteArray): String {
        val key = newKey(scope, type, fileName.substringAfterLast('.', ""))
        put(key, contentType, bytes)
        return filesUrl() + key
    }

    private fun handle(ex: HttpExchange) {
        ex.use {
            val key = ex.requestURI.rawPath.removePrefix("/files/")
            when (ex.requestMethod) {
                "PUT" -> {
                    put(key, ex.requestHeaders.getFirst("Content-Type") ?: "application/octet-stream", ex.requestBody.readBytes())
                    ex.sendResponseHeaders(200, -1)
                }
                "GET" -> {
                    val f = files[key]
                    if (f == null) {
                        ex.sendResponseHeaders(404, -1)
                    } else {
                        ex.responseHeaders.set("Content-Type", f.contentType)
                        ex.sendResponseHeaders(200, f.bytes.size.toLong())
                        ex.responseBody.write(f.bytes)
                    }
                }
                else -> ex.sendResponseHeaders(405, -1)
            }
        }
    }
}

/** One part of a multipart/form-data body. */
class FormPart(val name: String, val fileName: String?, val contentType: String, val bytes: ByteArray)

/** The raw request body (the Call keeps it private; read once by the server before routing). */
private val Call.rawBody: ByteArray
    get() = Call::class.java.getDeclaredField("bodyBytes").apply { isAccessible = true }.get(this) as ByteArray

/** The parts of a multipart/form-data body, by name. */
fun Call.multipart(): Map<String, FormPart> {
    val boundary = contentType.split(';').map { it.trim() }.firstOrNull { it.startsWith("boundary=") }
        ?.removePrefix("boundary=")?.trim('"') ?: fail(400, "请求格式错误")
    val body = rawBody
    val delimiter = "--$boundary".toByteArray()
    val parts = HashMap<String, FormPart>()
    var pos = indexOf(body, delimiter, 0)
    while (pos >= 0) {
        var start = pos + delimiter.size
        if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
        start += 2 // CRLF after the delimiter
        val headerEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
        if (headerEnd < 0) break
        val headers = String(body, start, headerEnd - start, Charsets.UTF_8).split("\r\n")
        val next = indexOf(body, delimiter, headerEnd + 4)
        if (next < 0) break
        val content = body.copyOfRange(headerEnd + 4, next - 2) // CRLF before the next delimiter
        val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", ignoreCase = true) }.orEmpty()
        val name = Regex("name=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1).orEmpty()
        val fileName = Regex("filename=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
        val type = headers.firstOrNull { it.startsWith("Content-Type", ignoreCase = true) }?.substringAfter(':')?.trim()
            ?: "application/octet-stream"
        parts[name] = FormPart(name, fileName, type, content)
        pos = next
    }
    return parts
}

private fun indexOf(haystack: ByteArray, needle: ByteArray, from: Int): Int {
    outer@ for (i in from..haystack.size - needle.size) {
        for (j in needle.indices) if (haystack[i + j] != needle[j]) continue@outer
        return i
    }
    return -1
}

data class OssPresignDto(val upload_url: String, val public_url: String, val object_key: String, val content_type: String)
data class UploadUrlDto(val url: String)

fun Router.uploadRoutes() {
    // Presigned direct upload: the client PUTs the file to upload_url, then uses public_url in its message.
    post("api/messages/oss_presign") { c ->
        c.requireUser()
        val type = c.str("type")?.ifBlank { null } ?: fail(400, "缺少文件类型")
        val ext = c.str("ext").orEmpty()
        val key = UploadFiles.newKey(c.str("scope").orEmpty(), type, ext)
        val contentType = when (ext.lowercase().removePrefix(".")) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "mp4", "m4v" -> "video/mp4"
            "mov" -> "video/quicktime"
            "3gp" -> "video/3gpp"
            "m4a" -> "audio/mp4"
            else -> if (type == "video") "video/mp4" else "image/jpeg"
        }
        val url = UploadFiles.filesUrl() + key
        ok(OssPresignDto(upload_url = url, public_url = url, object_key = key, content_type = contentType))
    }

    // Multipart uploads: the "file" part is stored and its GET address returned.
    for (type in listOf("image", "video", "voice")) {
        post("api/messages/upload_$type") { c ->
            c.requireUser()
            val file = c.multipart()["file"] ?: fail(400, "缺少文件")
            if (file.bytes.isEmpty()) fail(400, "文件为空")
            val scope = c.queryParam("scope").orEmpty()
            ok(UploadUrlDto(UploadFiles.store(scope, type, file.fileName ?: "file", file.contentType, file.bytes)), "上传成功")
        }
    }

    // The site switches the chat screen reads (member-only chat off, burn-after-read on).
    get("api/website/config") { c -> ok(websiteConfig) }
}

/** The site switches, as the site's admin sets them (tests may switch a gate on). */
val websiteConfig = linkedMapOf<String, Any>(
    "member_only_chat" to false,
    "monthly_vip_visible" to true,
    "contact_check_visible" to true,
    "burn_message_enabled" to true,
    "nearby_member_only" to false,
)
