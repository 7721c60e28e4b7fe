package com.renrorix.chatapp.network.dto

/**
 * 增量同步单聊消息：after_time 之后的消息，每条带 chat_id。
 */
data class SyncMessagesDTO(
    val messages: List<ChatMessageDTO> = emptyList()
)
