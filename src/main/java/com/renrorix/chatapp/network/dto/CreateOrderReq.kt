/*
 * Body for an order; an omitted target user id becomes an empty string, not null.
 */
package com.renrorix.chatapp.network.dto

data class CreateOrderReq(
    val plan: String,               // 必填
    val payment_method: String,     // 必填
    val target_user_id: String = "" // 可选
)
