/*
 * Extension functions on UserRepository, each wrapping one group endpoint of api in a shared
 * helper. dataCall is used where the server payload is returned, unitCall where only success or
 * failure matters, and messageCall only for the member invitation. Each call passes its own
 * Chinese failure text. The actions keep no state and need no calling order. Several of them build
 * small bodies as maps with snake_case keys. The three card-style messages (friend card, group
 * card and post share) all go through one private helper that fills the card_user_* fields of
 * SendGroupMessageRequest.
 */
package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.ForwardGroupMessageReq
import com.renrorix.chatapp.network.dto.GroupConversationDTO
import com.renrorix.chatapp.network.dto.GroupDetailDTO
import com.renrorix.chatapp.network.dto.GroupInvitationDTO
import com.renrorix.chatapp.network.dto.GroupJoinRequestDTO
import com.renrorix.chatapp.network.dto.GroupMessageDTO
import com.renrorix.chatapp.network.dto.GroupSearchDTO
import com.renrorix.chatapp.network.dto.JoinGroupResult
import com.renrorix.chatapp.network.dto.ProcessRequestReq
import com.renrorix.chatapp.network.dto.RecallMessageResponse
import com.renrorix.chatapp.network.dto.SendGroupMessageRequest
import com.renrorix.chatapp.network.dto.SendGroupMessageWithQuoteRequest
import com.renrorix.chatapp.network.dto.SyncGroupMessagesDTO
import com.renrorix.chatapp.network.dto.UpdateGroupRemarkReq
import com.renrorix.chatapp.network.dto.UpdateVerifyJoinRequest

// ── 群聊：会话、群设置、成员与管理员 ──

/** 获取群会话列表 */
internal suspend fun UserRepository.listGroupsAction(): Result<List<GroupConversationDTO>> =
    dataCall("获取群聊列表失败") { api.listGroups() }

/** 获取我加入的全部群 */
internal suspend fun UserRepository.listAllGroupsAction(): Result<List<GroupConversationDTO>> =
    dataCall("获取群聊列表失败") { api.listAllGroups() }

/** 获取群详情 */
internal suspend fun UserRepository.getGroupDetailAction(groupId: String): Result<GroupDetailDTO> =
    dataCall("获取群信息失败") { api.getGroupDetail(groupId) }

/** 搜索群聊 */
internal suspend fun UserRepository.searchGroupAction(keyword: String): Result<List<GroupSearchDTO>> =
    dataCall("搜索失败") { api.searchGroup(keyword) }

/** 删除群会话 */
internal suspend fun UserRepository.deleteGroupChatAction(groupId: String): Result<Unit> =
    unitCall("删除失败") { api.deleteGroupChat(groupId) }

/** 标记群会话已读 */
internal suspend fun UserRepository.markGroupReadAction(groupId: String): Result<Unit> =
    unitCall("操作失败") { api.markGroupRead(groupId) }

/** 置顶/取消置顶群会话 */
internal suspend fun UserRepository.pinGroupAction(groupId: String, pinned: Boolean): Result<Unit> =
    unitCall("操作失败") { api.pinGroup(groupId, pinned) }

/** 群消息免打扰 */
internal suspend fun UserRepository.setGroupMuteAction(groupId: String, isMuted: Boolean): Result<Unit> =
    unitCall("操作失败") { api.setGroupMute(groupId, isMuted) }

/** 修改群名称 */
internal suspend fun UserRepository.updateGroupNameAction(groupId: String, name: String): Result<Unit> =
    unitCall("修改失败") { api.updateGroupName(groupId, mapOf("name" to name)) }

/** 修改群头像 */
internal suspend fun UserRepository.updateGroupAvatarAction(groupId: String, avatar: String): Result<Unit> =
    unitCall("修改失败") { api.updateGroupAvatar(groupId, mapOf("avatar" to avatar)) }

/** 修改群公告 */
internal suspend fun UserRepository.updateGroupAnnouncementAction(groupId: String, announcement: String): Result<Unit> =
    unitCall("修改失败") { api.updateGroupAnnouncement(groupId, mapOf("announcement" to announcement)) }

/** 修改我对群的备注 */
internal suspend fun UserRepository.updateGroupRemarkAction(groupId: String, remark: String): Result<Unit> =
    unitCall("修改失败") { api.updateGroupRemark(UpdateGroupRemarkReq(groupId, remark)) }

/** 更新入群验证开关 */
internal suspend fun UserRepository.updateGroupVerifyJoinAction(groupId: String, isVerifyJoin: Boolean): Result<Unit> =
    unitCall("设置失败") { api.updateGroupVerifyJoin(groupId, UpdateVerifyJoinRequest(isVerifyJoin)) }

/** 邀请成员入群（targetId 在前、groupId 在后，与 UserRepository 的调用一致），成功时返回服务端提示 */
internal suspend fun UserRepository.addGroupMemberAction(targetId: String, message: String, groupId: String): Result<String> =
    messageCall("邀请失败", "邀请已发送") {
        // The arguments are reordered here: the API takes groupId first, then a body map that
        // carries targetId under user_id and the invitation text under message. For example,
        // addGroupMemberAction("u1", "hi", "g9") calls addGroupMember("g9", {user_id=u1,
        // message=hi}). messageCall is also given a second text next to the failure text.
        api.addGroupMember(groupId, mapOf("user_id" to targetId, "message" to message))
    }

/** 申请入群 */
internal suspend fun UserRepository.joinGroupAction(groupId: String): Result<JoinGroupResult> =
    dataCall("加入群聊失败") { api.joinGroup(groupId) }

/** 移除群成员 */
internal suspend fun UserRepository.removeGroupMemberAction(groupId: String, userId: String): Result<Unit> =
    unitCall("移除失败") { api.removeGroupMember(groupId, userId) }

/** 解散群聊 */
internal suspend fun UserRepository.dissolveGroupChatAction(groupId: String): Result<Unit> =
    unitCall("解散失败") { api.dissolveGroupChat(groupId) }

/** 转让群主 */
internal suspend fun UserRepository.transferGroupOwnerAction(groupId: String, newOwnerId: String): Result<Unit> =
    unitCall("转让失败") { api.transferGroupOwner(groupId, mapOf("new_owner_id" to newOwnerId)) }

/** 设置管理员 */
internal suspend fun UserRepository.addGroupAdminAction(groupId: String, targetId: String): Result<Unit> =
    unitCall("设置失败") { api.addGroupAdmin(groupId, mapOf("user_id" to targetId)) }

/** 撤销管理员 */
internal suspend fun UserRepository.removeGroupAdminAction(groupId: String, targetId: String): Result<Unit> =
    unitCall("撤销失败") { api.removeGroupAdmin(groupId, mapOf("user_id" to targetId)) }

// ── 群消息 ──

/** 获取群消息列表 */
internal suspend fun UserRepository.listGroupMessagesAction(groupId: String): Result<List<GroupMessageDTO>> =
    dataCall("获取消息失败") { api.listGroupMessages(groupId) }

/** 增量同步群消息 */
internal suspend fun UserRepository.syncGroupMessagesAction(afterTime: String): Result<SyncGroupMessagesDTO> =
    dataCall("同步消息失败") { api.syncGroupMessages(afterTime) }

/** 发送群消息 */
internal suspend fun UserRepository.sendGroupMessageAction(
    groupId: String,
    content: String,
    type: String,
    isBurnAfterRead: Boolean
): Result<GroupMessageDTO> = dataCall("发送失败") {
    // A plain send sets is_burn_after_read but none of the card_user_* fields, so those keep
    // whatever defaults SendGroupMessageRequest gives them.
    api.sendGroupMessage(SendGroupMessageRequest(group_id = groupId, content = content, type = type, is_burn_after_read = isBurnAfterRead))
}

/** 卡片类群消息（个人名片 / 群名片 / 动态分享）：卡片的 id、名称、头像放在 card_user_* 字段 */
private suspend fun UserRepository.sendCardTypeGroupMessage(
    groupId: String,
    type: String,
    content: String,
    cardId: String,
    cardName: String,
    cardAvatar: String
): Result<GroupMessageDTO> = dataCall("发送失败") {
    // This helper never sets is_burn_after_read, so card messages keep that field's default. The
    // three public wrappers differ only in the type string and in what they pass as content and
    // card fields. For example, sendCardGroupMessageAction("g1", "u7", "Ann", "a.png") sends
    // group_id=g1, type=card, content=Ann, card_user_id=u7, card_user_name=Ann,
    // card_user_avatar=a.png. For group_card, the message goes to targetGroupId and the shared
    // group's id goes into card_user_id. For post_share, content and card_user_name both hold
    // postContent, card_user_id holds postId and card_user_avatar holds the author's avatar.
    api.sendGroupMessage(
        SendGroupMessageRequest(
            group_id = groupId,
            content = content,
            type = type,
            card_user_id = cardId,
            card_user_name = cardName,
            card_user_avatar = cardAvatar
        )
    )
}

/** 分享好友名片到群 */
internal suspend fun UserRepository.sendCardGroupMessageAction(
    groupId: String,
    cardUserId: String,
    cardUserName: String,
    cardUserAvatar: String
): Result<GroupMessageDTO> = sendCardTypeGroupMessage(groupId, "card", cardUserName, cardUserId, cardUserName, cardUserAvatar)

/** 分享群名片到群 */
internal suspend fun UserRepository.sendGroupCardGroupMessageAction(
    targetGroupId: String,
    groupId: String,
    groupName: String,
    groupAvatar: String
): Result<GroupMessageDTO> = sendCardTypeGroupMessage(targetGroupId, "group_card", groupName, groupId, groupName, groupAvatar)

/** 分享动态到群（postContent 在 postId 之前，与 UserRepository 的调用一致） */
internal suspend fun UserRepository.sendPostShareGroupMessageAction(
    targetGroupId: String,
    postContent: String,
    postId: String,
    postAuthorAvatar: String
): Result<GroupMessageDTO> = sendCardTypeGroupMessage(targetGroupId, "post_share", postContent, postId, postContent, postAuthorAvatar)

/** 发送带引用的群消息 */
internal suspend fun UserRepository.sendGroupMessageWithQuoteAction(
    groupId: String,
    content: String,
    quoteMessageId: String,
    type: String
): Result<GroupMessageDTO> = dataCall("发送失败") {
    // The request is built by position, so this argument order has to match the parameter order of
    // SendGroupMessageWithQuoteRequest. Note that type comes last both here and in the action's
    // own signature.
    api.sendGroupMessageWithQuote(SendGroupMessageWithQuoteRequest(groupId, content, quoteMessageId, type))
}

/** 撤回群消息 */
internal suspend fun UserRepository.recallGroupMessageAction(messageId: String): Result<RecallMessageResponse> =
    dataCall("撤回失败") { api.recallGroupMessage(messageId) }

/** 转发消息到另一个群 */
internal suspend fun UserRepository.forwardGroupMessageAction(messageId: String, toGroupId: String): Result<GroupMessageDTO> =
    dataCall("转发失败") { api.forwardGroupMessage(ForwardGroupMessageReq(messageId, toGroupId)) }

/** 删除群消息 */
internal suspend fun UserRepository.deleteGroupMessageAction(messageId: String): Result<Unit> =
    unitCall("删除失败") { api.deleteGroupMessage(messageId) }

/** 阅后即焚群消息立即销毁 */
internal suspend fun UserRepository.burnGroupMessageAction(messageId: String): Result<Unit> =
    unitCall("操作失败") { api.burnGroupMessage(messageId) }

// ── 入群邀请与入群申请 ──

/** 获取入群邀请列表 */
internal suspend fun UserRepository.listGroupInvitationsAction(): Result<List<GroupInvitationDTO>> =
    dataCall("获取邀请失败") { api.listGroupInvitations() }

/** 同意入群邀请 */
internal suspend fun UserRepository.acceptGroupInvitationAction(requestId: String): Result<Unit> =
    unitCall("操作失败") { api.acceptGroupInvitation(ProcessRequestReq(requestId)) }

/** 拒绝入群邀请 */
internal suspend fun UserRepository.rejectGroupInvitationAction(requestId: String): Result<Unit> =
    unitCall("操作失败") { api.rejectGroupInvitation(ProcessRequestReq(requestId)) }

/** 删除入群邀请 */
internal suspend fun UserRepository.deleteGroupInvitationAction(invitationId: String): Result<Unit> =
    unitCall("删除失败") { api.deleteGroupInvitation(invitationId) }

/** 获取某个群的入群申请 */
internal suspend fun UserRepository.listGroupJoinRequestsAction(groupId: String): Result<List<GroupJoinRequestDTO>> =
    dataCall("获取入群申请失败") { api.listGroupJoinRequests(groupId) }

/** 获取我管理的所有群的入群申请 */
internal suspend fun UserRepository.listAllGroupJoinRequestsAction(): Result<List<GroupJoinRequestDTO>> =
    dataCall("获取入群申请失败") { api.listAllGroupJoinRequests() }

/** 同意入群申请 */
internal suspend fun UserRepository.approveGroupJoinRequestAction(requestId: String): Result<Unit> =
    unitCall("操作失败") { api.approveGroupJoinRequest(requestId) }

/** 拒绝入群申请 */
internal suspend fun UserRepository.rejectGroupJoinRequestAction(requestId: String): Result<Unit> =
    unitCall("操作失败") { api.rejectGroupJoinRequest(requestId) }

/** 删除入群申请 */
internal suspend fun UserRepository.deleteGroupJoinRequestAction(requestId: String): Result<Unit> =
    unitCall("删除失败") { api.deleteGroupJoinRequest(requestId) }
