package com.renrorix.chatapp.network.dto

/**
 * 撤回结果。
 */
data class RecallMessageResponse(
    val message_id: String = ""
)
