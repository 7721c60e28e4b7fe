package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.AdminChatDTO
import com.renrorix.chatapp.network.dto.AdminGroupDTO
import com.renrorix.chatapp.network.dto.AdminMessageDTO
import com.renrorix.chatapp.network.dto.AdminUserListResponse
import com.renrorix.chatapp.network.dto.SetMemberRequest
import com.renrorix.chatapp.network.dto.SetMuteRequest

// ── 后台 API ──

/** 后台：用户列表（分页） */
internal suspend fun UserRepository.adminListUsersAction(page: Int, size: Int): Result<AdminUserListResponse> =
    dataCall("获取用户列表失败") { api.adminListUsers(page, size) }

/** 后台：设置/解除禁言 */
internal suspend fun UserRepository.adminSetMuteAction(userID: String, isMuted: Boolean, muteExpire: String): Result<Unit> =
    unitCall("设置禁言失败") { api.adminSetMute(SetMuteRequest(userID, isMuted, muteExpire)) }

/** 后台：设置/取消会员 */
internal suspend fun UserRepository.adminSetMemberAction(userID: String, isMember: Boolean, memberExpire: String): Result<Unit> =
    unitCall("设置会员失败") { api.adminSetMember(SetMemberRequest(userID, isMember, memberExpire)) }

/** 后台：群聊列表 */
internal suspend fun UserRepository.adminListGroupsAction(): Result<List<AdminGroupDTO>> =
    dataCall("获取群聊列表失败") { api.adminListGroups() }

/** 后台：会话列表 */
internal suspend fun UserRepository.adminListChatsAction(): Result<List<AdminChatDTO>> =
    dataCall("获取会话列表失败") { api.adminListChats() }

/** 后台：某会话的消息 */
internal suspend fun UserRepository.adminGetMessagesAction(chatID: String): Result<List<AdminMessageDTO>> =
    dataCall("获取消息失败") { api.adminGetMessages(chatID) }
