package com.renrorix.chatapp.network.dto

/**
 * 撤回事件；recall_time 供下次以 since 增量拉取。
 */
data class RecallEventDTO(
    val message_id: String = "",
    val chat_id: String = "",
    val recall_time: String = ""
)
