/*
 * Copied field by field into the PayReq in WechatAppPayHelper.pay; outTradeNo goes into extData.
 */
package com.renrorix.chatapp.network

data class WechatPayParams(
    val partnerId: String,
    val prepayId: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String,
    val outTradeNo: String,
)
