/*
 * Single-chat API calls for settings, conversations and messages. Each is wrapped in dataCall when
 * the caller needs the returned DTO, or in unitCall when only success or failure matters. The
 * three card kinds (person card, group card, post share) all go through sendCardTypeMessage. It
 * reuses the plain sendMessage endpoint and differs only in the type string and the card_user_*
 * fields. Sends, quoted sends and forwards return the server's ChatMessageDTO for the new message.
 */
package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.ChatConversationDTO
import com.renrorix.chatapp.network.dto.ChatMessageDTO
import com.renrorix.chatapp.network.dto.CheckContactsRequest
import com.renrorix.chatapp.network.dto.CheckContactsResult
import com.renrorix.chatapp.network.dto.ForwardMessageReq
import com.renrorix.chatapp.network.dto.RecallEventDTO
import com.renrorix.chatapp.network.dto.RecallMessageResponse
import com.renrorix.chatapp.network.dto.SendMessageRequest
import com.renrorix.chatapp.network.dto.SendMessageWithQuoteRequest
import com.renrorix.chatapp.network.dto.SyncMessagesDTO
import com.renrorix.chatapp.network.dto.UserSettingDTO

// ── 聊天 API：设置、单聊会话与单聊消息 ──

/** 获取用户设置 */
internal suspend fun UserRepository.getSettingsAction(): Result<UserSettingDTO> =
    dataCall("获取设置失败") { api.getSettings() }

/** 更新用户设置（只含要修改的字段） */
internal suspend fun UserRepository.updateSettingsAction(updates: Map<String, Any>): Result<Unit> =
    unitCall("设置失败") { api.updateSettings(updates) }

/** 获取单聊会话列表 */
internal suspend fun UserRepository.listChatsAction(): Result<List<ChatConversationDTO>> =
    dataCall("获取会话列表失败") { api.listChats() }

/** 置顶/取消置顶单聊 */
internal suspend fun UserRepository.pinChatAction(chatId: String, pinned: Boolean): Result<Unit> =
    unitCall("操作失败") { api.pinChat(chatId, pinned) }

/** 单聊免打扰 */
internal suspend fun UserRepository.setChatMuteAction(chatId: String, isMuted: Boolean): Result<Unit> =
    unitCall("操作失败") { api.setChatMute(chatId, isMuted) }

/** 获取单聊消息列表 */
internal suspend fun UserRepository.listMessagesAction(chatId: String): Result<List<ChatMessageDTO>> =
    dataCall("获取消息失败") { api.listMessages(chatId) }

/** 增量同步单聊消息 */
internal suspend fun UserRepository.syncMessagesAction(afterTime: String): Result<SyncMessagesDTO> =
    dataCall("同步消息失败") { api.syncMessages(afterTime) }

/** 发送单聊消息 */
internal suspend fun UserRepository.sendMessageAction(
    chatId: String,
    content: String,
    type: String,
    isBurnAfterRead: Boolean
): Result<ChatMessageDTO> = dataCall("发送失败") {
    // The card_user_* fields are not passed here and fall back to SendMessageRequest's defaults.
    // This is the only send that passes is_burn_after_read; the card path leaves it out.
    api.sendMessage(SendMessageRequest(chat_id = chatId, content = content, type = type, is_burn_after_read = isBurnAfterRead))
}

/** 卡片类消息（个人名片 / 群名片 / 动态分享）：卡片的 id、名称、头像放在 card_user_* 字段 */
private suspend fun UserRepository.sendCardTypeMessage(
    chatId: String,
    type: String,
    content: String,
    cardId: String,
    cardName: String,
    cardAvatar: String
): Result<ChatMessageDTO> = dataCall("发送失败") {
    // The content argument is the display text, and it is sent as both content and card_user_name.
    // For example, sendPostShareMessageAction(c, "hello", "p1", "a.png") sends type "post_share",
    // content "hello", card_user_id "p1", card_user_name "hello" and card_user_avatar "a.png".
    api.sendMessage(
        SendMessageRequest(
            chat_id = chatId,
            content = content,
            type = type,
            card_user_id = cardId,
            card_user_name = cardName,
            card_user_avatar = cardAvatar
        )
    )
}

/** 分享好友名片到单聊 */
internal suspend fun UserRepository.sendCardMessageAction(
    chatId: String,
    cardUserId: String,
    cardUserName: String,
    cardUserAvatar: String
): Result<ChatMessageDTO> = sendCardTypeMessage(chatId, "card", cardUserName, cardUserId, cardUserName, cardUserAvatar)

/** 分享群名片到单聊 */
internal suspend fun UserRepository.sendGroupCardMessageAction(
    chatId: String,
    groupId: String,
    groupName: String,
    groupAvatar: String
): Result<ChatMessageDTO> = sendCardTypeMessage(chatId, "group_card", groupName, groupId, groupName, groupAvatar)

/** 分享动态到单聊（postContent 在 postId 之前，与 UserRepository 的调用一致） */
internal suspend fun UserRepository.sendPostShareMessageAction(
    chatId: String,
    postContent: String,
    postId: String,
    postAuthorAvatar: String
): Result<ChatMessageDTO> = sendCardTypeMessage(chatId, "post_share", postContent, postId, postContent, postAuthorAvatar)

/** 发送带引用的单聊消息 */
internal suspend fun UserRepository.sendMessageWithQuoteAction(
    chatId: String,
    content: String,
    quoteMessageId: String,
    type: String
): Result<ChatMessageDTO> = dataCall("发送失败") {
    // Arguments are passed by position in the order chat id, content, quoted message id, type. All
    // four are strings, so reordering the request's constructor parameters would still compile but
    // would silently swap them.
    api.sendMessageWithQuote(SendMessageWithQuoteRequest(chatId, content, quoteMessageId, type))
}

/** 撤回单聊消息 */
internal suspend fun UserRepository.recallMessageAction(messageId: String): Result<RecallMessageResponse> =
    dataCall("撤回失败") { api.recallMessage(messageId) }

/** 获取撤回事件 */
internal suspend fun UserRepository.getRecallEventsAction(since: String): Result<List<RecallEventDTO>> =
    dataCall("获取撤回事件失败") { api.getRecallEvents(since) }

/** 转发消息到另一个单聊 */
internal suspend fun UserRepository.forwardMessageAction(messageId: String, toChatId: String): Result<ChatMessageDTO> =
    dataCall("转发失败") { api.forwardMessage(ForwardMessageReq(messageId, toChatId)) }

/** 删除单聊消息 */
internal suspend fun UserRepository.deleteMessageAction(messageId: String): Result<Unit> =
    unitCall("删除失败") { api.deleteMessage(messageId) }

/** 阅后即焚消息立即销毁 */
internal suspend fun UserRepository.burnMessageAction(messageId: String): Result<Unit> =
    unitCall("操作失败") { api.burnMessage(messageId) }

/** 检查通讯录中已注册的手机号 */
internal suspend fun UserRepository.checkRegisteredContactsAction(phones: List<String>): Result<CheckContactsResult> =
    dataCall("检测失败") { api.checkRegisteredContacts(CheckContactsRequest(phones)) }
