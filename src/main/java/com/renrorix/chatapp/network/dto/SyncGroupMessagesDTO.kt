package com.renrorix.chatapp.network.dto

/**
 * 增量同步群消息：after_time 之后的消息，每条带 group_id。
 */
data class SyncGroupMessagesDTO(
    val messages: List<GroupMessageDTO> = emptyList()
)
