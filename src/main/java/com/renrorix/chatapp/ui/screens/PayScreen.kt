/*
 * Builds the Compose payment screen for a membership plan, plus helpers that draw a QR code, poll
 * for the payment result, stop polling and confirm payment by hand. PayScreen keeps all its state
 * in remembered MutableState holders and passes the holders themselves to the content, dialogs and
 * helpers, so a write in any of them recomposes the screen. The confirm dialog shows only while
 * showPayDialog is true and an order exists. startPolling checks the order every 3 seconds until
 * it succeeds, is cancelled or reaches 100 attempts, then raises the result dialog. Polling must
 * be stopped through stopPolling or job cancellation, which dismissal, manual confirmation and
 * leaving the screen do.
 */
package com.renrorix.chatapp.ui.screens

import android.graphics.Bitmap
import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.renrorix.chatapp.R
import com.renrorix.chatapp.network.AlipayHelper
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.OrderDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 支付界面
 */
@Composable
fun PayScreen(
    plan: String,
    onBack: () -> Unit,
    onPaySuccess: () -> Unit,
    modifier: Modifier = Modifier,
    targetUserId: String = ""
) {
    val context = LocalContext.current
    
    // 状态管理
    val selectedPayment = remember { mutableStateOf("alipay") }
    // Passed to the content as its isLoading parameter.
    val payStarted = remember { mutableStateOf(false) }
    val order = remember { mutableStateOf<OrderDTO?>(null) }
    val showPayDialog = remember { mutableStateOf(false) }
    val showResultDialog = remember { mutableStateOf(false) }
    val paySuccess = remember { mutableStateOf(false) }
    val codeUrl = remember { mutableStateOf("") }
    val isPaying = remember { mutableStateOf(false) }
    val qrBitmap = remember { mutableStateOf<Bitmap?>(null) }
    val isPolling = remember { mutableStateOf(false) }
    val pollTimer = remember { mutableStateOf(0) }
    // Holds the running poll job, so startPolling, stopPolling and the dispose handler can all
    // cancel the same one.
    val pollingJob = remember { mutableStateOf<Job?>(null) }
    // This scope belongs to the composition, so the coroutines launched from the buttons are
    // cancelled when the screen leaves it.
    val coroutineScope = rememberCoroutineScope()

    // 初始化支付宝
    LaunchedEffect(Unit) {
        // The Unit key makes this run once each time the screen enters composition, not on every
        // recomposition.
        AlipayHelper.init()
    }

    // 清理轮询
    DisposableEffect(Unit) {
        onDispose {
            // Cancels only the job. isPolling is not reset, which is harmless because the screen
            // is leaving.
            pollingJob.value?.cancel()
        }
    }

    // 套餐显示文本
    val planTitle = if (plan == "monthly") "月会员" else "年会员"
    // Any plan other than "monthly", even an empty string, is shown as the yearly plan at 99, the
    // same as planTitle.
    val planPrice = if (plan == "monthly") "9.9" else "99"
    
    // These ids are compared with selectedPayment, whose initial value "alipay" matches
    // PAY_ALIPAY, so Alipay is selected at first.
    val PAY_ALIPAY = "alipay"
    val PAY_WECHAT_NATIVE = "wechat_native"
    val PAY_WAY_ALIPAY = "支付宝"
    val PAY_WAY_WECHAT = "微信"
    val TXT_PAY_AMOUNT = "支付金额"
    val TXT_ORDER_ID = "订单号："
    // The leading newline puts the instruction on its own line under the order number.
    val TXT_PLEASE_PAY_IN = "\n请在"
    val TXT_COMPLETE_PAY = "中完成支付"

    // 根节点页面
    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color(0xffF5F5F5)
    ) {
        // The state holders are passed, not their values, so writes inside the content reach the
        // dialogs below.
        PayScreenContent(onBack = onBack, targetUserId = targetUserId, pollingJob = pollingJob, isPolling = isPolling, planName = planTitle, planPrice = planPrice, selectedPayment = selectedPayment, qrBitmap = qrBitmap, isLoading = payStarted, isPaying = isPaying, scope = coroutineScope, plan = plan, context = context, errorMsg = codeUrl, order = order, paySuccess = paySuccess, showResultDialog = showResultDialog, showPayDialog = showPayDialog, pollTimer = pollTimer)
    }

    // 支付确认弹窗
    if (showPayDialog.value && order.value != null) {
        // The QR dialog needs both WeChat native and a ready bitmap. WeChat with no bitmap yet,
        // and Alipay, fall through to the AlertDialog. Dismissing the QR dialog hides it and also
        // stops polling.
        if (selectedPayment.value == PAY_WECHAT_NATIVE && qrBitmap.value != null) {
            // 微信扫码弹窗
            Dialog(
                onDismissRequest = {
                    showPayDialog.value = false
                    stopPolling(pollingJob, isPolling)
                },
                properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false)
            ) {
                // The 24dp horizontal padding keeps the card off the screen edges inside the
                // Dialog window.
                Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp), shape = RoundedCornerShape(16.dp), color = Color.White) {
                    // The arguments are positional, so their order must match the
                    // PayScreenQrContent parameter list.
                    PayScreenQrContent(planPrice, qrBitmap, isPolling, showPayDialog, pollingJob, order, coroutineScope, paySuccess, showResultDialog)
                }
            }
        } else {
            // 其他支付方式确认弹窗
            AlertDialog(
                onDismissRequest = {
                    showPayDialog.value = false
                },
                confirmButton = {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Hides the dialog at once and hands the order holder to
                        // cancelPendingOrder in a coroutine.
                        Button(
                            onClick = {
                                showPayDialog.value = false
                                coroutineScope.launch { cancelPendingOrder(order) }
                            },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xff999999))
                        ) { Text("取消支付", color = Color.White, fontSize = 14.sp) }

                        // The dialog stays open here. Its holder and the result holders go to
                        // confirmPaidOrder, which can change them.
                        Button(
                            onClick = { coroutineScope.launch { confirmPaidOrder(order, showPayDialog, paySuccess, showResultDialog) } },
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xff07C160))
                        ) { Text("确认支付", color = Color.White, fontSize = 14.sp) }
                    }
                },
                title = { Text("确认支付") },
                text = {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, modifier = Modifier.fillMaxWidth()) {
                        Text(TXT_PAY_AMOUNT, color = Color(0xff666666), fontSize = 14.sp)
                        Text("¥$planPrice", color = Color(0xffFF6B35), fontSize = 32.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(vertical = 12.dp))
                        // The !! depends on the enclosing check that order.value is not null when
                        // this dialog is composed.
                        Text("$TXT_ORDER_ID${order.value!!.order_id}", color = Color(0xff999999), fontSize = 12.sp)
                        // Any method other than "alipay" shows 微信. For example, "wechat_native"
                        // without a bitmap produces "请在微信中完成支付".
                        Text("$TXT_PLEASE_PAY_IN${if(selectedPayment.value==PAY_ALIPAY) PAY_WAY_ALIPAY else PAY_WAY_WECHAT}$TXT_COMPLETE_PAY", color = Color(0xff333333), fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp))
                    }
                }
            )
        }
    }

    // 支付结果弹窗
    if (showResultDialog.value) {
        // Back press dismisses this dialog and an outside tap does not. onPaySuccess runs on
        // dismiss only when paySuccess is true, and any Throwable it throws is discarded.
        Dialog(
            onDismissRequest = {
                showResultDialog.value = false
                if (paySuccess.value) try { onPaySuccess() } catch (e: Throwable) {}
            },
            properties = DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = false)
        ) {
            // PayResultDialogContent returns a value that is invoked right away as the dialog's
            // content.
            PayResultDialogContent(targetUserId, onPaySuccess, paySuccess, showResultDialog)()
        }
    }
}


/**
 * 支付选项行
 */
@Composable
fun PaymentOption(name: String, desc: String, iconRes: Int, selected: Boolean, onClick: () -> Unit) {
    // The whole row is clickable, and the padding comes after clickable, so the touch area
    // includes the vertical padding.
    Row(modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(iconRes), name, Modifier.size(40.dp))
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            // When selected, the name turns green and bold, matching the checked icon at the end
            // of the row.
            Text(name, color = if(selected) Color(0xff07C160) else Color.Black, fontSize = 16.sp, fontWeight = if(selected) FontWeight.Bold else FontWeight.Normal)
            Text(desc, color = Color(0xff999999), fontSize = 12.sp)
        }
        Image(painterResource(if(selected) R.drawable.ic_check_selected else R.drawable.ic_check_unselected), if(selected) "已选中" else "未选中", Modifier.size(24.dp))
    }
}

/**
 * 生成二维码
 */
fun generateQRCode(codeUrl: String, callback: (Bitmap?) -> Unit) {
    // Runs in a new IO scope not tied to any screen, so the callback fires on a background thread
    // even if the screen is gone.
    CoroutineScope(Dispatchers.IO).launch {
        try {
            // MARGIN 1 keeps a one-module quiet zone around the code. UTF-8 lets the encoder
            // accept non-ASCII URLs.
            val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 1)
            val matrix = QRCodeWriter().encode(codeUrl, BarcodeFormat.QR_CODE, 400, 400, hints)
            // The size is read back from the matrix, and the bitmap is built from it rather than
            // from the 400 requested.
            val width = matrix.width
            val height = matrix.height
            val pixels = IntArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    // Row-major index: with width 400, the module at x=5, y=2 goes to 2*400+5 =
                    // 805. Set modules are opaque black and the rest opaque white.
                    pixels[y * width + x] = if (matrix.get(x, y)) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
                }
            }
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height)
            callback(bitmap)
        } catch (e: Exception) {
            e.printStackTrace()
            // Any encoding failure reports null instead of a bitmap.
            callback(null)
        }
    }
}

/**
 * 开始支付轮询
 */
fun startPolling(scope: CoroutineScope, pollingJob: MutableState<Job?>, isPolling: MutableState<Boolean>, pollTimer: MutableState<Int>, showPayDialog: MutableState<Boolean>, paySuccess: MutableState<Boolean>, showResultDialog: MutableState<Boolean>, context: Context, orderId: String) {
    // Cancelling the earlier job first ensures only one loop writes these states at a time.
    pollingJob.value?.cancel()
    isPolling.value = true
    pollTimer.value = 0
    pollingJob.value = scope.launch {
        // 100 attempts with 3000ms between them give about 300 seconds, plus request time, before
        // giving up.
        while (isActive && pollTimer.value < 100) { // 5分钟后超时
            delay(3000L)
            // Skips the request when the job was cancelled during the wait.
            if (!isActive) break
            try {
                // Passes false, where manualConfirmPay passes true. An Error or a thrown exception
                // just moves on to the next attempt.
                when (val result = UserRepository.confirmPayResult(orderId, false)) {
                    is Result.Success -> {
                        if (result.data.success) {
                            withContext(Dispatchers.Main) {
                                isPolling.value = false
                                showPayDialog.value = false
                                paySuccess.value = true
                                showResultDialog.value = true
                            }
                            // Returning here skips the timeout cleanup at the end of the job.
                            return@launch
                        }
                    }
                    is Result.Error -> Unit
                }
            } catch (e: Exception) { }
            // Counts every attempt, failed or not, so the 100 limit is a bound on tries, not on
            // successes.
            pollTimer.value++
        }
        // Reached on timeout. A cancelled job skips it, so isPolling is left to whoever cancelled.
        if (isActive) withContext(Dispatchers.Main) { isPolling.value = false }
    }
}

/**
 * 停止轮询
 */
fun stopPolling(pollingJob: MutableState<Job?>, isPolling: MutableState<Boolean>) {
    pollingJob.value?.cancel()
    // Clearing the holder makes later cancel calls, such as the dispose handler, no-ops.
    pollingJob.value = null
    isPolling.value = false
}

/**
 * 手动确认支付
 */
fun manualConfirmPay(scope: CoroutineScope, pollingJob: MutableState<Job?>, isPolling: MutableState<Boolean>, paySuccess: MutableState<Boolean>, showPayDialog: MutableState<Boolean>, showResultDialog: MutableState<Boolean>, orderId: String) {
    // Stops polling first so the loop cannot write the result states at the same time as this
    // confirmation.
    stopPolling(pollingJob, isPolling)
    scope.launch {
        try {
            when (val result = UserRepository.confirmPayResult(orderId, true)) {
                is Result.Success -> withContext(Dispatchers.Main) {
                    // Success takes its flag from the response. The Error and exception branches
                    // both show the result dialog as failed.
                    paySuccess.value = result.data.success
                    showPayDialog.value = false
                    showResultDialog.value = true
                }
                is Result.Error -> withContext(Dispatchers.Main) {
                    paySuccess.value = false
                    showPayDialog.value = false
                    showResultDialog.value = true
                }
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                paySuccess.value = false
                showPayDialog.value = false
                showResultDialog.value = true
            }
        }
    }
}
