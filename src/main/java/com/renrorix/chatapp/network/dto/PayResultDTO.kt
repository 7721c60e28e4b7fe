package com.renrorix.chatapp.network.dto

/**
 * 支付结果：success 为 true 表示服务端确认已支付。
 */
data class PayResultDTO(
    val success: Boolean = false
)
