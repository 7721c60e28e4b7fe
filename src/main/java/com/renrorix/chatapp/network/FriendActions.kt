package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.AddBlacklistReq
import com.renrorix.chatapp.network.dto.BlacklistCheckDTO
import com.renrorix.chatapp.network.dto.BlacklistUserDTO
import com.renrorix.chatapp.network.dto.FriendDTO
import com.renrorix.chatapp.network.dto.FriendRequestDTO
import com.renrorix.chatapp.network.dto.FriendSettingDTO
import com.renrorix.chatapp.network.dto.OutgoingFriendRequestDTO
import com.renrorix.chatapp.network.dto.ProcessRequestReq
import com.renrorix.chatapp.network.dto.SendFriendRequestReq
import com.renrorix.chatapp.network.dto.SetFriendBlacklistReq
import com.renrorix.chatapp.network.dto.SetFriendMuteReq
import com.renrorix.chatapp.network.dto.UpdateFriendRemarkReq
import com.renrorix.chatapp.network.dto.UserDTO

// ── 好友 API ──

/** 获取联系人列表 */
internal suspend fun UserRepository.listContactsAction(): Result<List<FriendDTO>> =
    dataCall("获取好友列表失败") { api.listContacts() }

/** 搜索用户 */
internal suspend fun UserRepository.searchUserAction(keyword: String): Result<List<FriendDTO>> =
    dataCall("搜索失败") { api.searchUser(keyword) }

/** 按 ID 获取用户信息 */
internal suspend fun UserRepository.getUserByIdAction(id: String): Result<UserDTO> =
    dataCall("获取用户信息失败") { api.getUserById(id) }

/**
 * 发送好友申请，成功时返回服务端的提示文字：
 * 含「已添加为好友」表示已直接成为好友，其他文字表示申请待处理。
 */
internal suspend fun UserRepository.sendFriendRequestAction(targetId: String, message: String, source: String): Result<String> =
    messageCall("发送失败", "好友申请已发送") { api.sendFriendRequest(SendFriendRequestReq(targetId, message, source)) }

/** 删除好友 */
internal suspend fun UserRepository.deleteFriendAction(friendId: String): Result<Unit> =
    unitCall("删除失败") { api.deleteFriend(friendId) }

/** 获取好友设置（备注/免打扰/拉黑） */
internal suspend fun UserRepository.getFriendSettingAction(friendId: String): Result<FriendSettingDTO> =
    dataCall("获取好友设置失败") { api.getFriendSetting(friendId) }

/** 修改好友备注 */
internal suspend fun UserRepository.updateFriendRemarkAction(friendId: String, remark: String): Result<Unit> =
    unitCall("修改失败") { api.updateFriendRemark(UpdateFriendRemarkReq(friendId, remark)) }

/** 好友免打扰 */
internal suspend fun UserRepository.setFriendMuteAction(friendId: String, isMuted: Boolean): Result<Unit> =
    unitCall("操作失败") { api.setFriendMute(SetFriendMuteReq(friendId, isMuted)) }

/** 拉黑/取消拉黑好友 */
internal suspend fun UserRepository.setFriendBlacklistAction(friendId: String, isBlacklist: Boolean): Result<Unit> =
    unitCall("操作失败") { api.setFriendBlacklist(SetFriendBlacklistReq(friendId, isBlacklist)) }

/** 加入黑名单 */
internal suspend fun UserRepository.addToBlacklistAction(blackUserId: String): Result<Unit> =
    unitCall("操作失败") { api.addBlacklist(AddBlacklistReq(blackUserId)) }

/** 移出黑名单 */
internal suspend fun UserRepository.removeFromBlacklistAction(blackUserId: String): Result<Unit> =
    unitCall("操作失败") { api.removeBlacklist(blackUserId) }

/** 获取黑名单 */
internal suspend fun UserRepository.listBlacklistAction(): Result<List<BlacklistUserDTO>> =
    dataCall("获取黑名单失败") { api.listBlacklist() }

/** 查询与某用户的拉黑关系 */
internal suspend fun UserRepository.checkBlacklistAction(targetId: String): Result<BlacklistCheckDTO> =
    dataCall("查询失败") { api.checkBlacklist(targetId) }

/** 获取收到的好友申请 */
internal suspend fun UserRepository.listFriendRequestsAction(): Result<List<FriendRequestDTO>> =
    dataCall("获取好友申请失败") { api.listFriendRequests() }

/** 获取我发出的好友申请 */
internal suspend fun UserRepository.listOutgoingFriendRequestsAction(): Result<List<OutgoingFriendRequestDTO>> =
    dataCall("获取好友申请失败") { api.listOutgoingFriendRequests() }

/** 同意好友申请 */
internal suspend fun UserRepository.acceptFriendRequestAction(requestId: String): Result<Unit> =
    unitCall("操作失败") { api.acceptFriendRequest(ProcessRequestReq(requestId)) }

/** 拒绝好友申请 */
internal suspend fun UserRepository.rejectFriendRequestAction(requestId: String): Result<Unit> =
    unitCall("操作失败") { api.rejectFriendRequest(ProcessRequestReq(requestId)) }

/** 删除好友申请 */
internal suspend fun UserRepository.deleteFriendRequestAction(requestId: String): Result<Unit> =
    unitCall("删除失败") { api.deleteFriendRequest(requestId) }
