/*
 * Renders the membership purchase page as one composable with its own local state. On first
 * composition it loads, one after another, the user's membership, the plan prices and the site
 * settings; each successful result fills a state field, and a failed call leaves that field at its
 * default. The user picks a plan and ticks the agreement image. The subscribe button then checks
 * youth mode before the agreement and only then hands the plan key to the pay callback.
 * PrivilegeItem draws the check-marked rows in the privilege list.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrorix.chatapp.R
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.MembershipDTO

/**
 * Navigation is left to the caller: back, opening the agreement, the payment records and the pay
 * page all go through the lambdas passed in, and all of them except onBack do nothing by default.
 */
@Composable
fun MembershipScreen(
    onBack: () -> Unit,
    onAgreementClick: () -> Unit = {},
    onNavigateToPay: (String) -> Unit = {},  // 跳转到支付页面，参数为套餐类型
    onPaymentRecordClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Plan keys are the plain strings "monthly" and "yearly". The same strings are compared by the
    // cards and sent to onNavigateToPay, so a new plan needs the same literal everywhere. The
    // state uses remember, not rememberSaveable, so it resets on configuration change.
    var selectedPlan by remember { mutableStateOf("yearly") }
    var showYouthModeDialog by remember { mutableStateOf(false) }
    var agreed by remember { mutableStateOf(false) }
    var showSuccessDialog by remember { mutableStateOf(false) }
    // Stays null until getMembership succeeds, and while it is null the banner shows no status
    // line.
    var membership by remember { mutableStateOf<MembershipDTO?>(null) }
    // Empty until getPaymentConfig succeeds. The plan card contents receive this map as it is, so
    // they see an empty map while loading or after a failure.
    var planPrices by remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var isLoading by remember { mutableStateOf(false) }
    // Starts false, so the monthly card is hidden until the website config arrives with the switch
    // on, and stays hidden if that call fails.
    var monthlyVipVisible by remember { mutableStateOf(false) }
    var errorMsg by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    // 加载会员状态和网站配置
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs this block once, when the screen enters composition. Each call
        // is awaited before the next, so prices and the monthly switch wait for the membership
        // request to finish.
        val result = UserRepository.getMembership()
        if (result is Result.Success) {
            membership = result.data
        }
        // 套餐价格以服务端支付配置为准（monthly_price / yearly_price）
        val priceResult = UserRepository.getPaymentConfig()
        if (priceResult is Result.Success) {
            planPrices = priceResult.data
        }
        val configResult = UserRepository.getWebsiteConfig()
        if (configResult is Result.Success) {
            val config = configResult.data
            // Writing this state recomposes the plan row, which shows or removes the monthly card.
            monthlyVipVisible = config.monthlyVipVisible
            // 包月会员未开启时默认选中年卡
            if (!monthlyVipVisible) {
                // Keeps the selection on a plan whose card is on screen. With the monthly card
                // hidden, "monthly" could otherwise not be seen or changed.
                selectedPlan = "yearly"
            }
        }
    }

    // The root Surface fills the screen with the dark page colour. The header Surface below uses
    // the same colour, so the fixed bar blends into the page.
    Surface(
        modifier = modifier.fillMaxSize(),
        color = Color(0xFF0D1B2A)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF0D1B2A)
            ) {
                // The header sits outside the scrolling column, so it stays pinned while the
                // content below scrolls.
                MembershipHeader(onBack = onBack, onRightClick = onPaymentRecordClick)
            }

            // weight(1f) gives the scroll column exactly the height left under the header. That
            // bounded height is what lets verticalScroll scroll instead of growing.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
            ) {
                // Box stacks its children in order, so the cropped background image fills the
                // 280dp banner and the centred text column is drawn on top of it.
                Box(modifier = Modifier.fillMaxWidth().height(280.dp)) {
                    Image(
                        painter = painterResource(R.drawable.bg_vip_background),
                        contentDescription = "会员背景",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                    Column(
                        modifier = Modifier.fillMaxSize(),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Image(
                            painter = painterResource(R.drawable.vip_logo),
                            contentDescription = "VIP标志",
                            modifier = Modifier.size(120.dp)
                        )
                        Text(
                            text = "尊享会员特权",
                            modifier = Modifier.padding(top = 16.dp),
                            color = Color.White,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "解锁更多专属功能",
                            modifier = Modifier.padding(top = 6.dp),
                            color = Color.White.copy(alpha = 0.8f),
                            fontSize = 14.sp
                        )
                        // Three cases. A member with an expiry date gets the dated line. A member
                        // whose member_expire is null gets the generic member text. A non-member
                        // gets the not-a-member line.
                        membership?.let { m ->
                            Text(
                                text = if (m.is_member) (m.member_expire?.let { "会员有效期至 $it" } ?: "您已是尊享会员") else "您当前还不是会员",
                                modifier = Modifier.padding(top = 10.dp),
                                color = Color(0xFFFFD700),
                                fontSize = 13.sp
                            )
                        }
                    }
                }

                // The white sheet with rounded top corners follows the banner inside the same
                // scroll, so the two move together.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White, RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp))
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                        Text(
                            text = "会员特权",
                            modifier = Modifier.padding(bottom = 16.dp),
                            color = Color(0xFF1A1A1A),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                        PrivilegeItem(text = "私聊发送消息")
                        PrivilegeItem(text = "群聊发送消息")

                        Text(
                            text = "选择套餐",
                            modifier = Modifier.padding(top = 24.dp, bottom = 16.dp),
                            color = Color(0xFF1A1A1A),
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )

                        // Both cards use weight(1f). When the monthly card is shown, each takes
                        // half the width less the 12dp gap. When it is hidden, the yearly card is
                        // the only weighted child and takes the full row.
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // 包月套餐（仅当后台开关打开时显示）
                            if (monthlyVipVisible) {
                                // Tapping the card only changes selectedPlan. The green highlight
                                // and MonthlyPlanContent follow from that recomposition.
                                Card(
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(110.dp)
                                        .clickable { selectedPlan = "monthly" },
                                    colors = CardDefaults.cardColors(
                                        containerColor = if (selectedPlan == "monthly") Color(0xFF07C160) else Color(0xFFF5F5F5)
                                    ),
                                    shape = RoundedCornerShape(12.dp)
                                ) { MonthlyPlanContent(selectedPlan, planPrices) }
                            }

                            // The yearly card is always shown and is the default selection, so a
                            // plan key is always valid even when no config has loaded.
                            Card(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(110.dp)
                                    .clickable { selectedPlan = "yearly" },
                                colors = CardDefaults.cardColors(
                                    containerColor = if (selectedPlan == "yearly") Color(0xFF07C160) else Color(0xFFF5F5F5)
                                ),
                                shape = RoundedCornerShape(12.dp)
                            ) { YearlyPlanContent(selectedPlan, planPrices) }
                        }

                        // 折扣提示（选中年卡时显示）
                        if (selectedPlan == "yearly") {
                            // This line is fixed text, shown whenever "yearly" is selected, and it
                            // does not read planPrices.
                            Text(
                                text = "相当于每月¥8.25，比月付省26%",
                                modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                                color = Color(0xFFFF6B35),
                                fontSize = 13.sp,
                                textAlign = TextAlign.Center
                            )
                        }

                        // 会员服务协议勾选框
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(top = 32.dp, bottom = 16.dp),
                            horizontalArrangement = Arrangement.Center,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Only this image toggles agreed. Tapping the sentence beside it opens
                            // the agreement and leaves the tick unchanged.
                            Image(
                                painter = painterResource(
                                    if (agreed) R.drawable.ic_check_selected
                                    else R.drawable.ic_check_unselected
                                ),
                                contentDescription = "协议勾选",
                                modifier = Modifier.size(20.dp).clickable { agreed = !agreed }
                            )
                            // The span colours only the agreement title green. The prefix takes
                            // the grey colour given on the Text below.
                            val annotated = buildAnnotatedString {
                                append("开通即表示同意")
                                withStyle(SpanStyle(color = Color(0xFF07C160))) {
                                    append("《会员服务协议》")
                                }
                            }
                            // The clickable covers the whole Text, so a tap on either the prefix
                            // or the highlighted title calls onAgreementClick.
                            Text(
                                text = annotated,
                                modifier = Modifier.padding(start = 6.dp).clickable { onAgreementClick() },
                                color = Color(0xFF999999),
                                fontSize = 12.sp
                            )
                        }

                        // Youth mode is checked first, so its dialog shows even when the agreement
                        // is ticked. Navigation happens only when both checks pass, and clears
                        // errorMsg.
                        Button(
                            onClick = {
                                if (SessionManager.youthMode) {
                                    // Nothing else happens on this branch: errorMsg and agreed
                                    // keep their values, and there is no navigation.
                                    showYouthModeDialog = true
                                } else if (agreed) {
                                    errorMsg = ""
                                    // 跳转到支付页面
                                    onNavigateToPay(selectedPlan)
                                } else {
                                    // Only reached outside youth mode without the tick. The
                                    // message stays until a later agreed tap clears it, and
                                    // unticking does not clear it.
                                    errorMsg = "请先勾选同意《会员服务协议》"
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(56.dp),
                            shape = RoundedCornerShape(28.dp),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
                        ) { SubscribeButtonContent(selectedPlan) }

                        // The message stays on screen until errorMsg is set to an empty string, as
                        // an agreed subscribe does.
                        if (errorMsg.isNotEmpty()) {
                            Text(
                                text = errorMsg,
                                modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp),
                                color = Color(0xFFFF3B30),
                                fontSize = 12.sp,
                                textAlign = TextAlign.Center
                            )
                        }

                    }
                }
            }
        }
    }

    // Dismissing by tapping outside only hides the dialog. The confirm button hides it and then
    // calls onBack, which leaves the screen.
    if (showSuccessDialog) {
        AlertDialog(
            onDismissRequest = { showSuccessDialog = false },
            confirmButton = {
                Button(
                    onClick = { showSuccessDialog = false; onBack() },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
                ) { Text("确定", color = Color.White) }
            },
            title = { Text("开通成功", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            text = { Text("恭喜您成为尊享会员！", fontSize = 14.sp) }
        )
    }
    // Both the confirm button and dismissing only hide this dialog. The user stays on the page
    // with the plan and tick unchanged.
    if (showYouthModeDialog) {
        AlertDialog(
            onDismissRequest = { showYouthModeDialog = false },
            confirmButton = {
                Button(
                    onClick = { showYouthModeDialog = false },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
                ) { Text("确定", color = Color.White) }
            },
            title = { Text("青少年模式已开启", fontSize = 18.sp, fontWeight = FontWeight.Bold) },
            text = { Text("您已开启青少年模式，无法订阅会员服务。", fontSize = 14.sp) }
        )
    }
}

/**
 * Draws one privilege row: a 22dp green circle with a centred white check glyph, then the label
 * 12dp to its right, with 10dp of vertical padding between rows.
 */
@Composable
fun PrivilegeItem(text: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Surface(modifier = Modifier.size(22.dp), shape = CircleShape, color = Color(0xFF07C160)) {
            Box(contentAlignment = Alignment.Center) {
                Text(text = "✓", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
        }
        Text(
            text = text,
            modifier = Modifier.padding(start = 12.dp),
            color = Color(0xFF333333),
            fontSize = 15.sp
        )
    }
}
