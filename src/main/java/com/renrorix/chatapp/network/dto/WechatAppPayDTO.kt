/*
 * Carries WeChat app payment parameters; Gson maps package_value to the JSON key "package", a
 * Kotlin keyword, and it defaults to "Sign=WXPay".
 */
package com.renrorix.chatapp.network.dto

import com.google.gson.annotations.SerializedName

data class WechatAppPayDTO(
    val app_id: String = "",
    val partner_id: String = "",
    val prepay_id: String = "",
    val nonce_str: String = "",
    val time_stamp: String = "",
    val sign: String = "",
    @SerializedName("package")
    val package_value: String = "Sign=WXPay",
    val out_trade_no: String = ""
)
