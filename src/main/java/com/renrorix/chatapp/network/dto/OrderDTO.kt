/*
 * Describes one payment order; pay_params and wechat_app are nullable, while the other fields
 * default to empty or zero.
 */
package com.renrorix.chatapp.network.dto

/**
 * status falls back to pending when the field is absent.
 */
data class OrderDTO(
    val order_id: String = "",
    val amount: Double = 0.0,
    val plan: String = "",
    val plan_name: String = "",
    val payment_method: String = "",
    val status: String = "pending",
    val pay_params: Map<String, String>? = null,
    val pay_order_str: String = "",
    val code_url: String = "",
    val wechat_app: WechatAppPayDTO? = null,
    val created_at: String = ""
)
