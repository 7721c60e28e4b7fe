// Stand-in for the app's backend (not the real one): groups and their messages. Creating a group from friends
// (with a system message), the viewer's group list (last message, unread), group messages (send, quote, forward,
// list, incremental sync with sender names and avatars), recall, per-user delete, burn-after-read, read marks,
// and a mute set by an admin (owner or admin of a group the target is in), which the server enforces on sending.
package com.renrorix.chatapp.stub

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.WeakHashMap

/** One message of a group. */
class GroupMessage(
    id: String,
    val groupId: String,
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

/** What one member sees of a group. */
class GroupMemberState {
    var unread = 0
    var pinned = false
    var muted = false
    var remark = ""
    var clearedSeq = 0L
}

class Group(val id: String, var name: String, var ownerId: String, var avatar: String, val createdAt: String) {
    /** Member ids in join order; the owner first. */
    val members = LinkedHashSet<String>()
    val admins = LinkedHashSet<String>()
    val states = HashMap<String, GroupMemberState>()
    val messages = ArrayList<GroupMessage>()
    var announcement = ""

    fun state(userId: String): GroupMemberState = states.getOrPut(userId) { GroupMemberState() }
    fun isManager(userId: String) = userId == ownerId || userId in admins
    fun visibleTo(userId: String): List<GroupMessage> {
        val cleared = state(userId).clearedSeq
        return messages.filter { it.seq > cleared && userId !in it.deletedFor }
    }
}

class GroupData {
    val groups = LinkedHashMap<String, Group>()
    val messages = HashMap<String, GroupMessage>()
    /** user id → mute expiry ("" = no end), set through api/admin/mute. */
    val mutedUsers = HashMap<String, String>()
    private var nextGroupId = 1
    private var nextMessageId = 1

    fun newGroupId(): String = "group_${nextGroupId++}"
    fun newMessageId(): String = "gmsg_${nextMessageId++}"

    fun isMuted(userId: String): Boolean {
        val expire = mutedUsers[userId] ?: return false
        return expire.isBlank() || expire > Store.now()
    }
}

private val groupDataByStore = WeakHashMap<Store, GroupData>()

val Store.groupData: GroupData
    get() = synchronized(groupDataByStore) { groupDataByStore.getOrPut(this) { GroupData() } }

/** GroupMessageDTO as the client reads it. */
data class GroupMessageDto(
    val id: String,
    val group_id: String,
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

/** GroupConversationDTO (plus the viewer's unread count, pin and mute). */
data class GroupConversationDto(
    val id: String,
    val name: String,
    val owner_id: String,
    val last_message: String,
    val last_time: String,
    val remark: String?,
    val member_count: Int,
    val unread_count: Int,
    val is_pinned: Boolean,
    val is_muted: Boolean,
)

data class CreateGroupResultDto(val id: String, val name: String, val owner_id: String, val created_at: String)
data class SyncGroupMessagesDto(val messages: List<GroupMessageDto>)

private val GROUP_MESSAGE_TYPES = setOf("text", "emoji", "image", "video", "voice", "card", "group_card", "post_share", "system")

fun Call.groupMessageDto(m: GroupMessage, viewerId: String): GroupMessageDto {
    val sender = store.users[m.senderId]
    val self = m.senderId == viewerId
    return GroupMessageDto(
        id = m.id, group_id = m.groupId,
        content = if (m.isRecalled && !self) "" else m.content,
        type = m.type, sender_id = m.senderId, sender_name = sender?.name ?: "",
        sender_avatar = absoluteUrl(sender?.avatar ?: ""), send_time = m.sendTime, is_self = self,
        is_burn_after_read = m.burnAfterRead, is_burned = m.isBurned, is_recalled = m.isRecalled,
        recalled_content = if (m.isRecalled) "该消息已被撤回" else "",
        card_user_id = m.cardUserId, card_user_name = m.cardUserName, card_user_avatar = m.cardUserAvatar,
    )
}

private fun Call.groupPreview(m: GroupMessage, viewerId: String): String {
    if (m.type == "system") return m.content
    val name = if (m.senderId == viewerId) "" else (store.users[m.senderId]?.name ?: "")
    if (m.isRecalled) return if (m.senderId == viewerId) "你撤回了一条消息" else "\"$name\"撤回了一条消息"
    val body = when {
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
    return if (name.isEmpty()) body else "$name: $body"
}

/** The group [groupId], which the caller must be a member of. */
private fun Call.memberGroup(user: User, groupId: String?): Group {
    if (groupId.isNullOrBlank()) fail(400, "缺少群ID")
    val g = store.groupData.groups[groupId] ?: fail(404, "群聊不存在")
    if (user.id !in g.members) fail(403, "你不是该群成员")
    return g
}

private fun Call.memberGroupMessage(user: User, messageId: String?): Pair<Group, GroupMessage> {
    if (messageId.isNullOrBlank()) fail(400, "缺少消息ID")
    val m = store.groupData.messages[messageId] ?: fail(404, "消息不存在")
    val g = memberGroup(user, m.groupId)
    if (user.id in m.deletedFor) fail(404, "消息不存在")
    return g to m
}

/** Adds a message to [g]; every other member's unread grows. */
private fun Call.addGroupMessage(
    g: Group,
    senderId: String,
    content: String,
    type: String,
    burnAfterRead: Boolean = false,
    cardUserId: String = "",
    cardUserName: String = "",
    cardUserAvatar: String = "",
    quoteMessageId: String = "",
): GroupMessage {
    val chat = store.chatData
    val m = GroupMessage(
        id = store.groupData.newMessageId(), groupId = g.id, senderId = senderId, content = content, type = type,
        sendTime = chat.nextTime(), seq = chat.nextSeq(), burnAfterRead = burnAfterRead,
        cardUserId = cardUserId, cardUserName = cardUserName, cardUserAvatar = cardUserAvatar,
        quoteMessageId = quoteMessageId,
    )
    g.messages += m
    store.groupData.messages[m.id] = m
    g.members.filter { it != senderId }.forEach { g.state(it).unread++ }
    return m
}

/** A member's send: refused for a muted user; the reply carries the message as the sender sees it. */
private fun Call.sendToGroup(
    g: Group,
    sender: User,
    content: String,
    type: String,
    burnAfterRead: Boolean = false,
    cardUserId: String = "",
    cardUserName: String = "",
    cardUserAvatar: String = "",
    quoteMessageId: String = "",
): Reply {
    if (store.groupData.isMuted(sender.id)) fail(403, "你已被禁言，无法发送消息")
    if (type !in GROUP_MESSAGE_TYPES || type == "system") fail(400, "不支持的消息类型")
    if (content.isBlank() && type == "text") fail(400, "消息内容不能为空")
    val m = addGroupMessage(g, sender.id, content, type, burnAfterRead, cardUserId, cardUserName, cardUserAvatar, quoteMessageId)
    return ok(groupMessageDto(m, sender.id), "发送成功")
}

/** Recalls in the groups [userId] is in after [since], for api/recall_events (chat_id is the group id). */
fun Call.groupRecallEvents(userId: String, since: String): List<RecallEventDto> =
    store.groupData.groups.values
        .filter { userId in it.members }
        .flatMap { g -> g.messages.filter { it.isRecalled && it.recallTime > since } }
        .map { RecallEventDto(it.id, it.groupId, it.recallTime) }

fun Router.groupRoutes(store: Store) {
    store.installGroupHooks()

    // ── groups ──

    post("api/groups") { c ->
        val u = c.requireUser()
        val name = c.str("name")?.trim().orEmpty()
        val ids = c.json.getAsJsonArray("member_ids")?.map { it.asString }?.filter { it != u.id }?.distinct() ?: emptyList()
        val fd = c.store.friendData
        ids.forEach { id ->
            if (id !in c.store.users) fail(404, "用户不存在")
            if (!fd.areFriends(u.id, id)) fail(400, "只能邀请好友加入群聊")
        }
        val invited = ids.map { c.store.users.getValue(it).name }
        val data = c.store.groupData
        val g = Group(
            data.newGroupId(),
            name.ifEmpty { (listOf(u.name) + invited).take(3).joinToString("、") },
            u.id, c.str("avatar").orEmpty(), Store.now(),
        )
        g.members += u.id
        g.members += ids
        data.groups[g.id] = g
        val text = if (invited.isNotEmpty()) "${u.name.ifEmpty { "我" }} 邀请 ${invited.joinToString("、")} 加入了群聊" else "群聊已创建"
        c.addGroupMessage(g, u.id, text, "system")
        ok(CreateGroupResultDto(g.id, g.name, g.ownerId, g.createdAt), "创建成功")
    }

    get("api/groups") { c ->
        val u = c.requireUser()
        val list = c.store.groupData.groups.values
            .filter { u.id in it.members }
            .map { g ->
                val st = g.state(u.id)
                val last = g.visibleTo(u.id).lastOrNull()
                GroupConversationDto(
                    id = g.id, name = g.name, owner_id = g.ownerId,
                    last_message = last?.let { c.groupPreview(it, u.id) } ?: "",
                    last_time = last?.sendTime ?: g.createdAt, remark = st.remark.ifEmpty { null },
                    member_count = g.members.size, unread_count = st.unread, is_pinned = st.pinned, is_muted = st.muted,
                )
            }
            .sortedByDescending { it.last_time }
        ok(list)
    }

    get("api/group_detail") { c ->
        val u = c.requireUser()
        val g = c.memberGroup(u, c.queryParam("group_id"))
        ok(mapOf("announcement" to g.announcement, "remark" to g.state(u.id).remark))
    }

    put("api/groups/read") { c ->
        val u = c.requireUser()
        c.memberGroup(u, c.queryParam("group_id")).state(u.id).unread = 0
        ok(message = "ok")
    }

    // ── group messages ──

    get("api/group_messages") { c ->
        val u = c.requireUser()
        val g = c.memberGroup(u, c.queryParam("group_id"))
        ok(g.visibleTo(u.id).map { c.groupMessageDto(it, u.id) })
    }

    post("api/group_messages") { c ->
        val u = c.requireUser()
        val g = c.memberGroup(u, c.str("group_id"))
        c.sendToGroup(
            g, u, c.str("content").orEmpty(), c.str("type")?.ifBlank { null } ?: "text",
            burnAfterRead = c.json.get("is_burn_after_read")?.takeUnless { it.isJsonNull }?.asBoolean ?: false,
            cardUserId = c.str("card_user_id").orEmpty(), cardUserName = c.str("card_user_name").orEmpty(),
            cardUserAvatar = c.str("card_user_avatar").orEmpty(),
        )
    }

    post("api/group_messages/quote") { c ->
        val u = c.requireUser()
        val g = c.memberGroup(u, c.str("group_id"))
        val quoteId = c.str("quote_message_id").orEmpty()
        val quoted = c.store.groupData.messages[quoteId]
        if (quoted == null || quoted.groupId != g.id) fail(404, "引用的消息不存在")
        c.sendToGroup(g, u, c.str("content").orEmpty(), c.str("type")?.ifBlank { null } ?: "text", quoteMessageId = quoteId)
    }

    post("api/group_messages/forward") { c ->
        val u = c.requireUser()
        val messageId = c.str("message_id").orEmpty()
        // The source may be a group message or a one-to-one message the caller can see.
        val gm = c.store.groupData.messages[messageId]
        val pm = c.store.chatData.messages[messageId]
        val (content, type, card) = when {
            gm != null -> {
                c.memberGroupMessage(u, messageId)
                if (gm.isRecalled) fail(400, "消息已撤回，无法转发")
                if (gm.burnAfterRead) fail(400, "阅后即焚消息不能转发")
                Triple(gm.content, gm.type, Triple(gm.cardUserId, gm.cardUserName, gm.cardUserAvatar))
            }
            pm != null && c.store.chatData.chats[pm.chatId]?.has(u.id) == true && u.id !in pm.deletedFor -> {
                if (pm.isRecalled) fail(400, "消息已撤回，无法转发")
                if (pm.burnAfterRead) fail(400, "阅后即焚消息不能转发")
                Triple(pm.content, pm.type, Triple(pm.cardUserId, pm.cardUserName, pm.cardUserAvatar))
            }
            else -> fail(404, "消息不存在")
        }
        val target = c.memberGroup(u, c.str("to_group_id"))
        c.sendToGroup(target, u, content, type, cardUserId = card.first, cardUserName = card.second, cardUserAvatar = card.third)
    }

    put("api/group_messages/recall") { c ->
        val u = c.requireUser()
        // The room offers recall on the user's own messages only.
        c.recall(u, c.memberGroupMessage(u, c.queryParam("message_id")).second)
    }

    delete("api/group_messages/{message_id}") { c ->
        val u = c.requireUser()
        val (_, m) = c.memberGroupMessage(u, c.param("message_id"))
        m.deletedFor += u.id
        ok(message = "已删除")
    }

    post("api/group_messages/{message_id}/burn") { c ->
        val u = c.requireUser()
        burn(c.memberGroupMessage(u, c.param("message_id")).second)
    }

    post("api/group_messages/{message_id}/burn_view") { c ->
        val u = c.requireUser()
        val (_, m) = c.memberGroupMessage(u, c.param("message_id"))
        if (!m.burnAfterRead) fail(400, "不是阅后即焚消息")
        // In a group the message is burned only for the member who viewed it.
        if (m.senderId != u.id) m.deletedFor += u.id
        ok(message = "ok")
    }

    post("api/group_messages/clear_group") { c ->
        val u = c.requireUser()
        val g = c.memberGroup(u, c.str("group_id"))
        g.state(u.id).apply {
            clearedSeq = g.messages.lastOrNull()?.seq ?: clearedSeq
            unread = 0
        }
        ok(message = "已清空")
    }

    get("api/group_messages/sync") { c ->
        val u = c.requireUser()
        val after = c.queryParam("after_time").orEmpty()
        val list = c.store.groupData.groups.values
            .filter { u.id in it.members }
            .flatMap { it.visibleTo(u.id) }
            .filter { it.sendTime > after }
            .sortedBy { it.seq }
            .map { c.groupMessageDto(it, u.id) }
        ok(SyncGroupMessagesDto(list))
    }

    // ── mute by an admin ──

    put("api/admin/mute") { c ->
        val u = c.requireUser()
        val target = c.str("user_id").orEmpty()
        if (target !in c.store.users) fail(404, "用户不存在")
        val manages = c.store.groupData.groups.values.any { it.isManager(u.id) && target in it.members && target != it.ownerId }
        if (!manages) fail(403, "无权设置禁言")
        val muted = c.json.get("is_muted")?.takeUnless { it.isJsonNull }?.asBoolean ?: false
        if (muted) c.store.groupData.mutedUsers[target] = c.str("mute_expire").orEmpty()
        else c.store.groupData.mutedUsers.remove(target)
        ok(message = if (muted) "已禁言" else "已解除禁言")
    }
}

/** Hooks the group data into account deletion (owned groups block it; a deleted user leaves every group). */
fun Store.installGroupHooks() {
    profile.ownedGroupNames = { s, userId -> s.groupData.groups.values.filter { it.ownerId == userId }.map { it.name } }
    profile.onAccountDeleted += { s, userId ->
        s.groupData.groups.values.forEach { it.members.remove(userId); it.admins.remove(userId) }
        s.groupData.mutedUsers.remove(userId)
    }
}
