package com.renrorix.chatapp.data.local

import com.renrorix.chatapp.data.CardMessage
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.MessageType
import com.renrorix.chatapp.data.UploadStatus
import com.renrorix.chatapp.data.local.entity.LocalMessage
import com.renrorix.chatapp.network.dto.ChatMessageDTO
import com.renrorix.chatapp.network.dto.GroupMessageDTO

/** Room实体 -> 领域模型 */
fun LocalMessage.toDomain() = Message(
    id = messageId,
    content = content,
    senderId = senderId,
    senderName = senderName,
    senderAvatar = senderAvatar,
    sendTime = sendTime,
    isSelf = isSelf,
    type = when (type) {
        "image" -> MessageType.IMAGE
        "voice" -> MessageType.VOICE
        "system" -> MessageType.SYSTEM
        "card" -> MessageType.CARD
        "group_card" -> MessageType.GROUP_CARD
        "video" -> MessageType.VIDEO
        "post_share" -> MessageType.POST_SHARE
        else -> MessageType.TEXT
    },
    isRecalled = isRecalled,
    recalledContent = recalledContent,
    isBurnAfterRead = isBurnAfterRead,
    isBurned = isBurned,
    localVoicePath = localVoicePath,
    localVideoPath = localVideoPath,
    localImagePath = localImagePath,
    cardMessage = if ((type == "card" || type == "group_card" || type == "post_share") && cardUserId.isNotEmpty())
        CardMessage(cardUserId, cardUserName, cardUserAvatar) else null,
    isBlocked = isBlocked,
    blockHint = blockHint,
    uploadStatus = when (uploadStatus) {
        "UPLOADING" -> UploadStatus.UPLOADING
        "FAILED" -> UploadStatus.FAILED
        else -> UploadStatus.NONE
    },
    uploadProgress = uploadProgress,
    uploadFailReason = uploadFailReason,
    localThumbnailPath = localThumbnailPath
)

/** Room实体列表 -> 领域模型列表 */
fun List<LocalMessage>.toDomainList() = map { it.toDomain() }

/** ChatMessageDTO -> LocalMessage（单聊消息入库） */
fun ChatMessageDTO.toLocalMessage(chatId: String) = LocalMessage(
    messageId = id,
    chatId = chatId,
    senderId = sender_id,
    senderName = sender_name,
    senderAvatar = sender_avatar,
    content = content,
    type = type,
    sendTime = send_time,
    isBurnAfterRead = is_burn_after_read,
    isBurned = is_burned,
    isRecalled = is_recalled,
    recalledContent = recalled_content,
    isSelf = is_self,
    cardUserId = card_user_id,
    cardUserName = card_user_name,
    cardUserAvatar = card_user_avatar
)

/** GroupMessageDTO -> LocalMessage（群消息入库） */
fun GroupMessageDTO.toLocalMessage(chatId: String) = LocalMessage(
    messageId = id,
    chatId = chatId,
    senderId = sender_id,
    senderName = sender_name,
    senderAvatar = sender_avatar,
    content = content,
    type = type,
    sendTime = send_time,
    isBurnAfterRead = is_burn_after_read,
    isBurned = is_burned,
    isRecalled = is_recalled,
    recalledContent = recalled_content,
    isSelf = is_self,
    cardUserId = card_user_id,
    cardUserName = card_user_name,
    cardUserAvatar = card_user_avatar
)
