/*
 * Creates a plan order on the server and then drives the selected payment channel, writing
 * progress and outcome into Compose state holders that the caller owns. Alipay and WeChat app
 * payments suspend on their helper's pay call, with isPaying set around that call. On success they
 * report confirmation to the server before setting paySuccess and showResultDialog. Native WeChat
 * payment turns the order's code URL into a QR bitmap and hands off to payScreenQrPayment on the
 * main dispatcher, passing the polling state along. isLoading is true from the start until the
 * chosen branch returns.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.renrorix.chatapp.network.AlipayHelper
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.WechatAppPayHelper
import com.renrorix.chatapp.network.WechatPayParams
import com.renrorix.chatapp.network.dto.OrderDTO

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Must run inside a coroutine. The scope parameter is only used by the QR branch, while the other
 * branches suspend this call itself until the provider answers.
 */
internal suspend fun payScreenPayAction(
    targetUserId: String,
    plan: String,
    context: Context,
    isLoading: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    selectedPayment: MutableState<String>,
    order: MutableState<OrderDTO?>,
    isPaying: MutableState<Boolean>,
    paySuccess: MutableState<Boolean>,
    showResultDialog: MutableState<Boolean>,
    scope: CoroutineScope,
    qrBitmap: MutableState<Bitmap?>,
    showPayDialog: MutableState<Boolean>,
    pollingJob: MutableState<Job?>,
    isPolling: MutableState<Boolean>,
    pollTimer: MutableState<Int>
) {
    isLoading.value = true
    errorMsg.value = ""
    // An empty targetUserId buys the plan for the current user, and any other value creates the
    // order for that friend.
    val result = if (targetUserId.isNotEmpty()) {
        UserRepository.createOrderForFriend(plan, selectedPayment.value, targetUserId)
    } else {
        UserRepository.createOrder(plan, selectedPayment.value)
    }
    when (result) {
        is Result.Success -> {
            order.value = result.data
            // Each channel branch needs both the matching selectedPayment value and that channel's
            // data in the order. For example, "alipay" with a null or empty pay_order_str falls
            // through to the final else.
            if (selectedPayment.value == "alipay" && !order.value!!.pay_order_str.isNullOrEmpty()) {
                isPaying.value = true
                val payResult = AlipayHelper.pay(context, order.value!!.pay_order_str)
                isPaying.value = false
                if (payResult.success) {
                    // The payment went through at the provider, so success is shown whatever the confirmation returns
                    UserRepository.confirmPayResult(order.value!!.order_id, true)
                    paySuccess.value = true
                    showResultDialog.value = true
                } else if (payResult.message.contains("取消")) {
                    Toast.makeText(context, "已取消支付", Toast.LENGTH_SHORT).show()
                } else {
                    errorMsg.value = payResult.message
                    paySuccess.value = false
                    showResultDialog.value = true
                }
            } else if (selectedPayment.value == "wechat_app" && order.value!!.wechat_app != null) {
                isPaying.value = true
                val w = order.value!!.wechat_app!!
                val wxParams = WechatPayParams(
                    partnerId = w.partner_id,
                    prepayId = w.prepay_id,
                    nonceStr = w.nonce_str,
                    timeStamp = w.time_stamp,
                    sign = w.sign,
                    outTradeNo = w.out_trade_no
                )
                val wxResult = WechatAppPayHelper.pay(context, wxParams)
                isPaying.value = false
                if (wxResult.success) {
                    UserRepository.confirmPayResult(order.value!!.order_id, true)
                    paySuccess.value = true
                    showResultDialog.value = true
                } else if (wxResult.message.contains("取消")) {
                    Toast.makeText(context, "已取消支付", Toast.LENGTH_SHORT).show()
                } else {
                    errorMsg.value = wxResult.message
                    paySuccess.value = false
                    showResultDialog.value = true
                }
            } else if (selectedPayment.value == "wechat_native" && !order.value!!.code_url.isNullOrEmpty()) {
                val codeUrl = order.value!!.code_url!!
                // The bitmap arrives in a callback, so the QR dialog and polling are set up in a
                // new coroutine on Main, and this function does not wait for them.
                generateQRCode(codeUrl) { bmp ->
                    scope.launch(Dispatchers.Main) {
                        payScreenQrPayment(
                            bmp = bmp,
                            qrBitmap = qrBitmap,
                            showPayDialog = showPayDialog,
                            order = order,
                            scope = scope,
                            pollingJob = pollingJob,
                            isPolling = isPolling,
                            pollTimer = pollTimer,
                            paySuccess = paySuccess,
                            showResultDialog = showResultDialog,
                            context = context
                        )
                    }
                }
            } else {
                // Reached when no channel's data matched, for example an unrecognised payment
                // method. The pay dialog opens without any payment being started.
                showPayDialog.value = true
            }
        }
        is Result.Error -> {
            // A failed order creation is shown both through errorMsg and as a toast, and no result
            // dialog opens.
            errorMsg.value = result.message
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
        }
    }
    // Runs once any branch returns normally. In the QR branch the spinner can therefore stop
    // before the QR dialog appears.
    isLoading.value = false
}
