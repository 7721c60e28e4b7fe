package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.OrderDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * 微信扫码弹窗内容：二维码、轮询状态；“我已支付”交给服务端确认，“取消”停止轮询
 */
@Composable
internal fun PayScreenQrContent(
    planPrice: String,
    qrBitmap: MutableState<Bitmap?>,
    isPolling: MutableState<Boolean>,
    showPayDialog: MutableState<Boolean>,
    pollingJob: MutableState<Job?>,
    order: MutableState<OrderDTO?>,
    scope: CoroutineScope,
    paySuccess: MutableState<Boolean>,
    showResultDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("微信扫码支付", color = Color(0xFF1A1A1A), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("¥$planPrice", modifier = Modifier.padding(vertical = 8.dp), color = Color(0xFFFF6B35), fontSize = 28.sp, fontWeight = FontWeight.Bold)
        // With no bitmap, the image is left out and the rest of the dialog still shows.
        qrBitmap.value?.let {
            Image(bitmap = it.asImageBitmap(), contentDescription = "支付二维码", modifier = Modifier.size(200.dp))
        }
        // Only this text depends on isPolling. Both buttons stay active after polling stops.
        Text(
            text = if (isPolling.value) "请使用微信扫一扫完成支付，正在等待支付结果…" else "已停止查询支付结果",
            modifier = Modifier.padding(top = 12.dp),
            color = Color(0xFF999999),
            fontSize = 13.sp
        )
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Stops polling, then hides the dialog, and leaves the order state untouched.
            Button(
                onClick = {
                    stopPolling(pollingJob, isPolling)
                    showPayDialog.value = false
                },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF999999))
            ) { Text("取消", color = Color.White, fontSize = 14.sp) }
            // Returns from the click without doing anything when no order id is held.
            Button(
                onClick = {
                    val id = order.value?.order_id ?: return@Button
                    manualConfirmPay(scope, pollingJob, isPolling, paySuccess, showPayDialog, showResultDialog, id)
                },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
            ) { Text("我已支付", color = Color.White, fontSize = 14.sp) }
        }
    }
}

/**
 * 二维码生成后：显示扫码弹窗并开始轮询订单状态；生成失败时提示
 */
internal fun payScreenQrPayment(
    bmp: Bitmap?,
    qrBitmap: MutableState<Bitmap?>,
    showPayDialog: MutableState<Boolean>,
    order: MutableState<OrderDTO?>,
    scope: CoroutineScope,
    pollingJob: MutableState<Job?>,
    isPolling: MutableState<Boolean>,
    pollTimer: MutableState<Int>,
    paySuccess: MutableState<Boolean>,
    showResultDialog: MutableState<Boolean>,
    context: Context
) {
    // The order is checked first. With no order id nothing happens, and even a null bmp shows no
    // toast.
    val orderId = order.value?.order_id ?: return
    if (bmp == null) {
        Toast.makeText(context, "二维码生成失败", Toast.LENGTH_SHORT).show()
        return
    }
    // The bitmap is stored before the dialog opens, so the dialog has the image when it first
    // appears. Polling starts last, using the orderId captured above.
    qrBitmap.value = bmp
    showPayDialog.value = true
    startPolling(scope, pollingJob, isPolling, pollTimer, showPayDialog, paySuccess, showResultDialog, context, orderId)
}

/**
 * 取消支付：丢弃本地待支付订单（服务端订单保持未支付）
 */
internal fun cancelPendingOrder(order: MutableState<OrderDTO?>) {
    // Changes only local state and makes no server call.
    order.value = null
}

/**
 * 用户点“确认支付”：以服务端返回的订单状态为准显示结果
 */
internal suspend fun confirmPaidOrder(
    order: MutableState<OrderDTO?>,
    showPayDialog: MutableState<Boolean>,
    paySuccess: MutableState<Boolean>,
    showResultDialog: MutableState<Boolean>
) {
    // With no order id it returns before touching any flag, so neither dialog changes.
    val orderId = order.value?.order_id ?: return
    val result = UserRepository.confirmPayResult(orderId, true)
    // Success needs both a Result.Success and data.success set to true. An error result, or
    // success set to false, shows the failure view.
    paySuccess.value = result is Result.Success && result.data.success
    // Both dialog flags change only after the server replies, so the pay dialog stays open during
    // the call.
    showPayDialog.value = false
    showResultDialog.value = true
}
