/*
 * Draws pieces of the membership payment page: a top bar, the chosen plan with its price, a picker
 * among three payment methods, and a fixed notice. The top bar and the method picker share the
 * caller's pollingJob and isPolling states. Both pass these states to stopPolling before anything
 * else changes, so leaving the page or switching method first deals with any scan-to-pay polling.
 * The picker also resets qrBitmap, which keeps a QR image tied to the method that produced it. The
 * selection is one of three string codes in selectedPayment, which the caller reads when it pays.
 */
package com.renrorix.chatapp.ui.screens

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R
import com.renrorix.chatapp.network.WechatAppPayHelper
import kotlinx.coroutines.Job

/**
 * 支付页顶部栏：返回时先停止扫码轮询；为好友支付时标题不同
 */
@Composable
internal fun PayTopBar(
    onBack: () -> Unit,
    targetUserId: String,
    pollingJob: MutableState<Job?>,
    isPolling: MutableState<Boolean>
) {
    // The back icon and the title are aligned separately inside one full-width Box, so the title
    // stays centred on the whole bar whatever the icon's width.
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp)) {
        Icon(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = "返回",
            modifier = Modifier
                .size(24.dp)
                .clickable {
                    // stopPolling runs before onBack, so it still runs even when navigation
                    // removes this composable right away.
                    stopPolling(pollingJob, isPolling)
                    onBack()
                }
                .align(Alignment.CenterStart),
            tint = Color.White
        )
        // A non-empty targetUserId means the purchase is for another user. An empty string picks
        // the plain title.
        Text(
            text = if (targetUserId.isNotEmpty()) "为好友开通会员" else "开通会员",
            modifier = Modifier.align(Alignment.Center),
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * 套餐信息
 */
@Composable
internal fun PlanInfoContent(planName: String, planPrice: String) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text("开通套餐", color = Color(0xFF999999), fontSize = 13.sp)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(planName, modifier = Modifier.weight(1f), color = Color(0xFF1A1A1A), fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // planPrice is printed as given after the yuan sign, with no rounding or formatting
            // here, so the caller must pass a ready display string.
            Text("¥$planPrice", color = Color(0xFFFF6B35), fontSize = 22.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * 支付方式：支付宝、微信（App 支付）、微信扫码。切换方式时停止扫码轮询并丢弃旧二维码。
 */
@Composable
internal fun PaymentMethodContent(
    selectedPayment: MutableState<String>,
    pollingJob: MutableState<Job?>,
    isPolling: MutableState<Boolean>,
    qrBitmap: MutableState<Bitmap?>
) {
    // Only a real change of method resets anything, so tapping the row that is already selected
    // leaves polling and the current QR image alone. On a change, polling is stopped and the old
    // QR image is dropped before the new code is stored, so a QR built for one method never shows
    // under another.
    val select: (String) -> Unit = { method ->
        if (selectedPayment.value != method) {
            stopPolling(pollingJob, isPolling)
            qrBitmap.value = null
            selectedPayment.value = method
        }
    }
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text("支付方式", modifier = Modifier.padding(vertical = 8.dp), color = Color(0xFF1A1A1A), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        PaymentMethodRow("支付宝", "使用支付宝付款", selectedPayment.value == "alipay") { select("alipay") }
        // The WeChat app row stays selectable even when isAvailable() returns false. Only its
        // subtitle changes, so the caller's pay step must cope with the client being absent.
        PaymentMethodRow(
            "微信支付",
            if (WechatAppPayHelper.isAvailable()) "使用微信客户端付款" else "未安装微信客户端",
            selectedPayment.value == "wechat_app"
        ) { select("wechat_app") }
        PaymentMethodRow("微信扫码支付", "使用微信扫一扫付款", selectedPayment.value == "wechat_native") { select("wechat_native") }
    }
}

/**
 * The whole row is the click target. selected turns the name green and bold, and swaps the check
 * icon and its content description.
 */
@Composable
private fun PaymentMethodRow(name: String, desc: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(name, color = if (selected) Color(0xFF07C160) else Color.Black, fontSize = 16.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
            Text(desc, color = Color(0xFF999999), fontSize = 12.sp)
        }
        Image(
            painterResource(if (selected) R.drawable.ic_check_selected else R.drawable.ic_check_unselected),
            if (selected) "已选中" else "未选中",
            Modifier.size(24.dp)
        )
    }
}

/**
 * 支付说明
 */
@Composable
internal fun PayNoticeContent() {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        Text("支付说明", color = Color(0xFF1A1A1A), fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(
            "1. 支付完成后会员权益立即生效\n2. 会员为虚拟服务，支付成功后不支持退款",
            modifier = Modifier.padding(top = 8.dp),
            color = Color(0xFF999999),
            fontSize = 13.sp,
            lineHeight = 20.sp
        )
    }
}
