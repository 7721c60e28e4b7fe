/*
 * Result of one payment attempt; message is filled in for success and for every failure.
 */
package com.renrorix.chatapp.network

data class WechatPayResult(
    val success: Boolean,
    val message: String,
)
