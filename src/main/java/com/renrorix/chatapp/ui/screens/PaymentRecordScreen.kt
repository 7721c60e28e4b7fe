/*
 * Shows the user's membership orders in a list that is loaded once from UserRepository.getOrders.
 * Three remembered states drive the body: isLoading until the request returns, errorMsg on
 * failure, and orders on success. They are checked in that order, so the screen shows a spinner,
 * an error text, an empty notice, or the list. Each row turns the server's status and
 * payment-method codes into Chinese labels through two small lookup functions, which fall back to
 * the raw code for anything unknown.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.OrderDTO

/**
 * 支付记录：列出当前用户的会员订单及其状态
 */
@Composable
fun PaymentRecordScreen(onBack: () -> Unit) {
    var orders by remember { mutableStateOf<List<OrderDTO>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var errorMsg by remember { mutableStateOf("") }

    // Keyed on Unit, the request runs once when the screen enters composition, not on each
    // recomposition. isLoading is cleared after either branch, so a failed request still ends the
    // spinner.
    LaunchedEffect(Unit) {
        when (val result = UserRepository.getOrders()) {
            is Result.Success -> orders = result.data
            is Result.Error -> errorMsg = result.message
        }
        isLoading = false
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                AuthTitleBar("支付记录", onBack)
            }
            Box(modifier = Modifier.fillMaxSize()) {
                // Errors are tested before emptiness because a failed load leaves orders as the
                // empty initial list. In the other order a failure would read as having no
                // records.
                when {
                    isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color(0xFF07C160))
                    errorMsg.isNotEmpty() -> Text(errorMsg, modifier = Modifier.align(Alignment.Center), color = Color(0xFFFF3B30), fontSize = 14.sp)
                    orders.isEmpty() -> Text("暂无支付记录", modifier = Modifier.align(Alignment.Center), color = Color(0xFF999999), fontSize = 14.sp)
                    else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // order_id is the item key, so every order must carry a distinct id,
                        // because Compose rejects duplicate keys within one lazy list.
                        items(orders, key = { it.order_id }) { order -> PaymentRecordItem(order) }
                    }
                }
            }
        }
    }
}

/**
 * Only paid and pending have labels. Any other status string is shown exactly as the server sent
 * it.
 */
private fun orderStatusText(status: String): String = when (status) {
    "paid" -> "已支付"
    "pending" -> "待支付"
    else -> status
}

/**
 * These are the same three codes the payment picker stores. An unknown method is shown raw.
 */
private fun paymentMethodText(method: String): String = when (method) {
    "alipay" -> "支付宝"
    "wechat_app" -> "微信支付"
    "wechat_native" -> "微信扫码"
    else -> method
}

@Composable
private fun PaymentRecordItem(order: OrderDTO) {
    // Padding, then background, then padding again gives a gray outer margin around a white card
    // that has its own inner spacing.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .background(Color.White)
            .padding(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When plan_name is empty the label comes from plan: exactly "monthly" gives the
            // monthly label, and every other value, including an empty one, gives the yearly
            // label.
            Text(
                text = order.plan_name.ifEmpty { if (order.plan == "monthly") "月会员" else "年会员" },
                modifier = Modifier.weight(1f),
                color = Color(0xFF1A1A1A),
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold
            )
            // Any status other than paid, including unknown ones, is drawn in the orange pending
            // colour.
            Text(
                text = orderStatusText(order.status),
                color = if (order.status == "paid") Color(0xFF07C160) else Color(0xFFFF6B35),
                fontSize = 14.sp
            )
        }
        // Whole amounts drop the decimal part. For example, 30.0 has no remainder and prints as
        // ¥30, while 29.9 prints as ¥29.9 through Double.toString.
        Text("¥" + (if (order.amount % 1.0 == 0.0) order.amount.toLong().toString() else order.amount.toString()), modifier = Modifier.padding(top = 6.dp), color = Color(0xFFFF6B35), fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Text("支付方式：${paymentMethodText(order.payment_method)}", modifier = Modifier.padding(top = 4.dp), color = Color(0xFF666666), fontSize = 13.sp)
        Text("订单号：${order.order_id}", color = Color(0xFF999999), fontSize = 12.sp)
        // The time line is left out when created_at is empty. Otherwise it shows the raw string
        // with no formatting.
        if (order.created_at.isNotEmpty()) {
            Text("下单时间：${order.created_at}", color = Color(0xFF999999), fontSize = 12.sp)
        }
    }
}
