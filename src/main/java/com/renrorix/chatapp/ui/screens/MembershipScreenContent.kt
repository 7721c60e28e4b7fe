/*
 * Provides the pieces of the membership page: a header with back and payment-records actions, the
 * inner content of the monthly and yearly plan cards, and the subscribe button label. The plan
 * contents take the selected plan key ("monthly" or "yearly") and a price map. Both delegate to a
 * private card layout that switches its text colours when the card is selected.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R

/**
 * 会员页顶部栏：返回、标题、右侧“支付记录”入口
 */
@Composable
internal fun MembershipHeader(onBack: () -> Unit, onRightClick: () -> Unit) {
    // The Box stacks three children and places each by alignment: back icon at the start, title
    // centred, payment-records link at the end.
    Box(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp)) {
        Icon(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = "返回",
            modifier = Modifier.size(24.dp).clickable { onBack() }.align(Alignment.CenterStart),
            tint = Color.White
        )
        Text(
            text = "会员中心",
            modifier = Modifier.align(Alignment.Center),
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "支付记录",
            modifier = Modifier.align(Alignment.CenterEnd).clickable { onRightClick() },
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 14.sp
        )
    }
}

/**
 * 月卡内容；价格取服务端支付配置的 monthly_price，未取到时显示默认价
 */
@Composable
internal fun MonthlyPlanContent(selectedPlan: String, planPrices: Map<String, String> = emptyMap()) {
    // Each field reads its own map key and falls back to a built-in default when the key is
    // absent; for example, an empty map gives the name "月会员" and the price "9.9".
    PlanCardContent(
        selected = selectedPlan == "monthly",
        name = planPrices["monthly_name"] ?: "月会员",
        price = planPrices["monthly_price"] ?: "9.9",
        period = "/月"
    )
}

/**
 * 年卡内容；价格取服务端支付配置的 yearly_price，未取到时显示默认价
 */
@Composable
internal fun YearlyPlanContent(selectedPlan: String, planPrices: Map<String, String> = emptyMap()) {
    PlanCardContent(
        selected = selectedPlan == "yearly",
        name = planPrices["yearly_name"] ?: "年会员",
        price = planPrices["yearly_price"] ?: "99",
        period = "/年"
    )
}

@Composable
private fun PlanCardContent(selected: Boolean, name: String, price: String, period: String) {
    // Fills the size given by the caller's container and centres the name and price inside it.
    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(
            text = name,
            color = if (selected) Color.White else Color(0xFF333333),
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
        // Builds the price line from the currency sign, price and period; "9.9" with "/月" renders
        // as "¥9.9/月".
        Text(
            text = "¥$price$period",
            modifier = Modifier.padding(top = 8.dp),
            color = if (selected) Color.White else Color(0xFFFF6B35),
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * 开通按钮文字
 */
@Composable
internal fun RowScope.SubscribeButtonContent(selectedPlan: String) {
    // Any value other than "monthly" shows the yearly label, so an unexpected plan key reads as
    // yearly.
    Text(
        text = if (selectedPlan == "monthly") "立即开通月会员" else "立即开通年会员",
        color = Color.White,
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold
    )
}
