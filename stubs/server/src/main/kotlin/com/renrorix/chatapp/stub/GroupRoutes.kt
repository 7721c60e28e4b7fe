// Stand-in for the app's backend (not the real one): groups and their messages. Creating a group from friends
// (with a system message), the viewer's group list (last message, unread), group messages (send, quote, forward,
// list, incremental sync with sender names and avatars), recall, per-user delete, burn-after-read, read marks,
// and a mute set by an admin (owner or admin of a group the target is in), which the server enforces on sending.
// Group info and management: detail with members and roles, the member's pin / mute / remark, name and announcement
// (owner or admin), verify-join (owner), invite (friends only; with verify-join on the invitee must accept), join
// (with verify-join on a request waits for the owner or an admin), remove members (owner: anyone; admin: plain
// members), admins and transfer (owner), leave (not the owner) and dissolve (owner).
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
    var verifyJoin = false

    fun state(userId: String): GroupMemberState = states.getOrPut(userId) { GroupMemberState() }
    fun isManager(userId: String) = userId == ownerId || userId in admins
    fun visibleTo(userId: String): List<GroupMessage> {
        val cleared = state(userId).clearedSeq
        return messages.filter { it.seq > cleared && userId !in it.deletedFor }
    }
}

/** An invitation that waits for the invitee (the group has verify-join on). */
class GroupInvite(val id: String, val groupId: String, val inviterId: String, val inviteeId: String, val message: String, val time: String) {
    var status = "pending"
    var read = false
    var deleted = false
}

/** A request to join a group with verify-join on; any manager of the group handles it. */
class GroupJoinRequest(val id: String, val groupId: String, val applicantId: String, val message: String, val time: String) {
    var status = "pending"
    val readBy = HashSet<String>()
    val deletedFor = HashSet<String>()
}

class GroupData {
    val groups = LinkedHashMap<String, Group>()
    val messages = HashMap<String, GroupMessage>()
    val invitations = LinkedHashMap<String, GroupInvite>()
    val joinRequests = LinkedHashMap<String, GroupJoinRequest>()
    private var nextRequestId = 1
    fun newRequestId(): String = "greq_${nextRequestId++}"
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

/** GroupDetailDTO: the group, its members with the roles, and the viewer's own settings. */
data class GroupDetailDto(
    val announcement: String,
    val remark: String,
    val name: String,
    val owner_id: String,
    val admins: List<String>,
    val members: List<UserDto>,
    val member_count: Int,
    val is_pinned: Boolean,
    val is_muted: Boolean,
    val is_verify_join: Boolean,
)

data class JoinGroupResultDto(val is_verify_join: Boolean)

data class GroupInvitationDto(
    val id: String,
    val group_id: String,
    val group_name: String,
    val group_avatar: String,
    val inviter_name: String,
    val message: String,
    val request_time: String,
    val status: String,
    val is_read: Boolean,
)

data class GroupJoinRequestDto(
    val id: String,
    val group_id: String,
    val applicant_id: String,
    val applicant_name: String,
    val applicant_avatar: String,
    val group_name: String,
    val message: String,
    val request_time: String,
    val status: String,
    val is_read: Boolean,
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
        recalled_content = if (m.isRecalled && self) m.content else "",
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

/** The group [groupId], whoever asks. */
private fun Call.existingGroup(groupId: String?): Group {
    if (groupId.isNullOrBlank()) fail(400, "缺少群ID")
    return store.groupData.groups[groupId] ?: fail(404, "群聊不存在")
}

/** The group [groupId], which the caller must own or administer. */
private fun Call.managedGroup(user: User, groupId: String?): Group {
    val g = memberGroup(user, groupId)
    if (!g.isManager(user.id)) fail(403, "只有群主或管理员可以操作")
    return g
}

/** The group [groupId], which the caller must own. */
private fun Call.ownedGroup(user: User, groupId: String?): Group {
    val g = memberGroup(user, groupId)
    if (g.ownerId != user.id) fail(403, "只有群主可以操作")
    return g
}

/** Adds [userId] to [g] with a system message; nothing when already a member. */
private fun Call.joinMember(g: Group, userId: String) {
    if (userId in g.members) return
    g.members += userId
    addGroupMessage(g, userId, "${store.users[userId]?.name ?: ""} 加入了群聊", "system")
}

/** Removes [userId] from [g] with the member's own settings. */
private fun removeMember(g: Group, userId: String) {
    g.members.remove(userId)
    g.admins.remove(userId)
    g.states.remove(userId)
}

private fun Call.invitationDto(inv: GroupInvite): GroupInvitationDto {
    val g = store.groupData.groups[inv.groupId]
    return GroupInvitationDto(
        id = inv.id, group_id = inv.groupId, group_name = g?.name ?: "", group_avatar = absoluteUrl(g?.avatar ?: ""),
        inviter_name = store.users[inv.inviterId]?.name ?: "", message = inv.message, request_time = inv.time,
        status = inv.status, is_read = inv.read,
    )
}

private fun Call.ownInvitation(user: User, id: String): GroupInvite =
    store.groupData.invitations[id]?.takeUnless { it.inviteeId != user.id || it.deleted } ?: fail(404, "邀请不存在")

private fun Call.joinRequestDto(r: GroupJoinRequest, viewerId: String): GroupJoinRequestDto {
    val applicant = store.users[r.applicantId]
    return GroupJoinRequestDto(
        id = r.id, group_id = r.groupId, applicant_id = r.applicantId, applicant_name = applicant?.name ?: "",
        applicant_avatar = absoluteUrl(applicant?.avatar ?: ""), group_name = store.groupData.groups[r.groupId]?.name ?: "",
        message = r.message, request_time = r.time, status = r.status, is_read = viewerId in r.readBy,
    )
}

/** A join request of a group the caller manages. */
private fun Call.managedJoinRequest(user: User, requestId: String): Pair<Group, GroupJoinRequest> {
    val r = store.groupData.joinRequests[requestId]?.takeUnless { user.id in it.deletedFor } ?: fail(404, "申请不存在")
    return managedGroup(user, r.groupId) to r
}

/** The group [groupId], which the caller must be a member of. */
private fun Call.memberGroup(user: User, groupId: String?): Group {
    if (groupId.isNullOrBlank()) fail(400, "缺少群ID")
    val g = store.groupData.groups[groupId] ?: fail(404, "群聊不存在")
    if (user.id !in g.members) fail(403, "你不是该群成员")
    return g
}

internal fun Call.memberGroupMessage(user: User, messageId: String?): Pair<Group, GroupMessage> {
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

    // "api/groups/all" (the contacts tab's count) lists the same groups
    val myGroups: (Call) -> Reply = { c ->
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
    get("api/groups", myGroups)
    get("api/groups/all", myGroups)

    // A group card opens the info page for non-members too: they see the group and may join.
    get("api/group_detail") { c ->
        val u = c.requireUser()
        val g = c.existingGroup(c.queryParam("group_id"))
        val st = if (u.id in g.members) g.state(u.id) else GroupMemberState()
        ok(GroupDetailDto(
            announcement = g.announcement, remark = st.remark, name = g.name, owner_id = g.ownerId,
            admins = g.admins.toList(), members = g.members.mapNotNull { c.store.users[it] }.map { c.userDto(it) },
            member_count = g.members.size, is_pinned = st.pinned, is_muted = st.muted, is_verify_join = g.verifyJoin,
        ))
    }

    put("api/groups/read") { c ->
        val u = c.requireUser()
        c.memberGroup(u, c.queryParam("group_id")).state(u.id).unread = 0
        ok(message = "ok")
    }

    // ── group settings (the member's own) ──

    put("api/groups/pin") { c ->
        val u = c.requireUser()
        c.memberGroup(u, c.queryParam("group_id")).state(u.id).pinned = c.queryParam("pinned") == "true"
        ok(message = "ok")
    }

    put("api/groups/mute") { c ->
        val u = c.requireUser()
        c.memberGroup(u, c.queryParam("group_id")).state(u.id).muted = c.queryParam("muted") == "true"
        ok(message = "ok")
    }

    put("api/groups/remark") { c ->
        val u = c.requireUser()
        c.memberGroup(u, c.str("group_id")).state(u.id).remark = c.str("remark")?.trim().orEmpty()
        ok(message = "修改成功")
    }

    // ── group info (owner or admin; verify-join: owner) ──

    put("api/groups/{group_id}/name") { c ->
        val u = c.requireUser()
        val g = c.managedGroup(u, c.param("group_id"))
        val name = c.str("name")?.trim().orEmpty()
        if (name.isEmpty()) fail(400, "群名称不能为空")
        g.name = name
        ok(message = "修改成功")
    }

    put("api/groups/{group_id}/announcement") { c ->
        val u = c.requireUser()
        c.managedGroup(u, c.param("group_id")).announcement = c.str("announcement")?.trim().orEmpty()
        ok(message = "修改成功")
    }

    put("api/groups/{group_id}/verify_join") { c ->
        val u = c.requireUser()
        c.ownedGroup(u, c.param("group_id")).verifyJoin =
            c.json.get("is_verify_join")?.takeUnless { it.isJsonNull }?.asBoolean ?: false
        ok(message = "设置成功")
    }

    // ── membership ──

    post("api/groups/{group_id}/join") { c ->
        val u = c.requireUser()
        val g = c.existingGroup(c.param("group_id"))
        if (u.id in g.members) fail(400, "你已在群聊中")
        if (!g.verifyJoin) {
            c.joinMember(g, u.id)
            return@post ok(JoinGroupResultDto(false), "已加入群聊")
        }
        val data = c.store.groupData
        val pending = data.joinRequests.values.any { it.groupId == g.id && it.applicantId == u.id && it.status == "pending" }
        if (!pending) {
            val r = GroupJoinRequest(data.newRequestId(), g.id, u.id, c.str("message").orEmpty(), Store.now())
            data.joinRequests[r.id] = r
        }
        ok(JoinGroupResultDto(true), "已提交入群申请")
    }

    post("api/groups/{group_id}/members") { c ->
        val u = c.requireUser()
        val g = c.memberGroup(u, c.param("group_id"))
        val target = c.str("user_id").orEmpty()
        if (target !in c.store.users) fail(404, "用户不存在")
        if (target in g.members) fail(400, "对方已在群聊中")
        if (!c.store.friendData.areFriends(u.id, target)) fail(400, "只能邀请好友加入群聊")
        if (!g.verifyJoin) {
            c.joinMember(g, target)
            return@post ok(message = "已邀请加入群聊")
        }
        val data = c.store.groupData
        val pending = data.invitations.values.any { it.groupId == g.id && it.inviteeId == target && it.status == "pending" && !it.deleted }
        if (!pending) {
            val inv = GroupInvite(data.newRequestId(), g.id, u.id, target, c.str("message").orEmpty(), Store.now())
            data.invitations[inv.id] = inv
        }
        ok(message = "邀请已发送，等待对方同意")
    }

    delete("api/groups/{group_id}/members/{user_id}") { c ->
        val u = c.requireUser()
        val g = c.managedGroup(u, c.param("group_id"))
        val target = c.param("user_id")
        if (target !in g.members) fail(404, "对方不在群聊中")
        if (target == u.id) fail(400, "不能移出自己")
        if (target == g.ownerId) fail(403, "不能移出群主")
        if (target in g.admins && u.id != g.ownerId) fail(403, "只有群主可以移出管理员")
        removeMember(g, target)
        ok(message = "已移出群聊")
    }

    // Leaving: the owner must transfer or dissolve first.
    delete("api/groups") { c ->
        val u = c.requireUser()
        val g = c.memberGroup(u, c.queryParam("group_id"))
        if (g.ownerId == u.id) fail(400, "群主不能退出群聊，请先转让群主或解散群聊")
        removeMember(g, u.id)
        ok(message = "已退出群聊")
    }

    delete("api/groups/{group_id}/dissolve") { c ->
        val u = c.requireUser()
        val g = c.ownedGroup(u, c.param("group_id"))
        val data = c.store.groupData
        data.groups.remove(g.id)
        g.messages.forEach { data.messages.remove(it.id) }
        data.invitations.values.removeAll { it.groupId == g.id }
        data.joinRequests.values.removeAll { it.groupId == g.id }
        ok(message = "群聊已解散")
    }

    // ── admins and owner (owner only) ──

    put("api/groups/{group_id}/admins") { c ->
        val u = c.requireUser()
        val g = c.ownedGroup(u, c.param("group_id"))
        val target = c.str("user_id").orEmpty()
        if (target !in g.members) fail(404, "对方不在群聊中")
        if (target == g.ownerId) fail(400, "群主不能设为管理员")
        g.admins += target
        ok(message = "设置成功")
    }

    put("api/groups/{group_id}/admins/remove") { c ->
        val u = c.requireUser()
        val g = c.ownedGroup(u, c.param("group_id"))
        if (!g.admins.remove(c.str("user_id").orEmpty())) fail(404, "对方不是管理员")
        ok(message = "已撤销")
    }

    put("api/groups/{group_id}/transfer") { c ->
        val u = c.requireUser()
        val g = c.ownedGroup(u, c.param("group_id"))
        val target = c.str("new_owner_id").orEmpty()
        if (target !in g.members) fail(404, "对方不在群聊中")
        if (target == u.id) fail(400, "你已是群主")
        g.admins.remove(target)
        g.ownerId = target
        ok(message = "转让成功")
    }

    // ── invitations (to the invitee) ──

    get("api/group_invitations") { c ->
        val u = c.requireUser()
        ok(c.store.groupData.invitations.values
            .filter { it.inviteeId == u.id && !it.deleted }
            .sortedByDescending { it.time }
            .map { c.invitationDto(it) })
    }

    post("api/group_invitations/accept") { c ->
        val u = c.requireUser()
        val inv = c.ownInvitation(u, c.str("request_id").orEmpty())
        if (inv.status != "pending") fail(400, "该邀请已处理")
        val g = c.store.groupData.groups[inv.groupId] ?: fail(404, "群聊已解散")
        c.joinMember(g, u.id)
        inv.status = "accepted"
        inv.read = true
        ok(message = "已加入群聊")
    }

    post("api/group_invitations/reject") { c ->
        val u = c.requireUser()
        val inv = c.ownInvitation(u, c.str("request_id").orEmpty())
        if (inv.status != "pending") fail(400, "该邀请已处理")
        inv.status = "rejected"
        inv.read = true
        ok(message = "已拒绝")
    }

    delete("api/group_invitations") { c ->
        val u = c.requireUser()
        c.ownInvitation(u, c.queryParam("invitation_id").orEmpty()).deleted = true
        ok(message = "已删除")
    }

    put("api/group_invitations/{invitation_id}/read") { c ->
        val u = c.requireUser()
        c.ownInvitation(u, c.param("invitation_id")).read = true
        ok(message = "ok")
    }

    // ── join requests (to the owner and the admins) ──

    get("api/groups/{group_id}/join_requests") { c ->
        val u = c.requireUser()
        val g = c.managedGroup(u, c.param("group_id"))
        ok(c.store.groupData.joinRequests.values
            .filter { it.groupId == g.id && u.id !in it.deletedFor }
            .sortedByDescending { it.time }
            .map { c.joinRequestDto(it, u.id) })
    }

    get("api/group_join_requests") { c ->
        val u = c.requireUser()
        val data = c.store.groupData
        ok(data.joinRequests.values
            .filter { u.id !in it.deletedFor && data.groups[it.groupId]?.isManager(u.id) == true }
            .sortedByDescending { it.time }
            .map { c.joinRequestDto(it, u.id) })
    }

    post("api/group_join_requests/{request_id}/approve") { c ->
        val u = c.requireUser()
        val (g, r) = c.managedJoinRequest(u, c.param("request_id"))
        if (r.status != "pending") fail(400, "该申请已处理")
        if (r.applicantId !in c.store.users) fail(404, "用户不存在")
        c.joinMember(g, r.applicantId)
        r.status = "approved"
        ok(message = "已同意")
    }

    post("api/group_join_requests/{request_id}/reject") { c ->
        val u = c.requireUser()
        val (_, r) = c.managedJoinRequest(u, c.param("request_id"))
        if (r.status != "pending") fail(400, "该申请已处理")
        r.status = "rejected"
        ok(message = "已拒绝")
    }

    put("api/group_join_requests/{request_id}/read") { c ->
        val u = c.requireUser()
        c.managedJoinRequest(u, c.param("request_id")).second.readBy += u.id
        ok(message = "ok")
    }

    delete("api/group_join_requests/{request_id}") { c ->
        val u = c.requireUser()
        c.managedJoinRequest(u, c.param("request_id")).second.deletedFor += u.id
        ok(message = "已删除")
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
