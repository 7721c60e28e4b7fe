/*
 * Lays out the payment page from state holders owned by the caller. From top to bottom: the top
 * bar, the plan, payment-method and notice cards, then a pay button and an error line pinned to
 * the bottom. The composable reads state only for display. It passes the same holders on to its
 * child composables and to payScreenPayAction, which runs the order flow in the given scope. The
 * polling job and flag also go to the top bar and the payment-method section, so those parts can
 * act on polling.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.dto.OrderDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * PayScreen 的页面内容：顶部栏、套餐信息、支付方式、说明卡片、支付按钮和错误提示
 */
@Composable
internal fun PayScreenContent(
    onBack: () -> Unit,
    targetUserId: String,
    plan: String,
    planName: String,
    planPrice: String,
    context: Context,
    selectedPayment: MutableState<String>,
    qrBitmap: MutableState<Bitmap?>,
    isLoading: MutableState<Boolean>,
    isPaying: MutableState<Boolean>,
    errorMsg: MutableState<String>,
    order: MutableState<OrderDTO?>,
    paySuccess: MutableState<Boolean>,
    pollTimer: MutableState<Int>,
    pollingJob: MutableState<Job?>,
    isPolling: MutableState<Boolean>,
    showResultDialog: MutableState<Boolean>,
    showPayDialog: MutableState<Boolean>,
    scope: CoroutineScope
) {
    // The top bar stays outside the padded inner column, so it spans the full width with no 16dp
    // inset.
    Column(modifier = Modifier.fillMaxSize()) {
        // 顶部栏
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF07C160),
            shadowElevation = 4.dp
        ) {
            // Besides onBack, the bar receives targetUserId and the polling job and flag.
            PayTopBar(onBack, targetUserId, pollingJob, isPolling)
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp)
        ) {
            // 套餐信息
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                // Gets only the display name and price. The plan id itself goes to the pay action.
                PlanInfoContent(planName, planPrice)
            }

            Spacer(modifier = Modifier.height(16.dp))

            // 支付方式
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                // Gets the selected-method state and the QR bitmap together with the polling
                // state.
                PaymentMethodContent(selectedPayment, pollingJob, isPolling, qrBitmap)
            }

            Spacer(modifier = Modifier.height(16.dp))

            // 说明
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color.White)
            ) {
                PayNoticeContent()
            }

            // The weighted spacer takes all leftover height, so the pay button and any error text
            // sit at the bottom of the column whatever the card heights are.
            Spacer(modifier = Modifier.weight(1f))

            // The button is disabled while either flag is true. The click handler checks the same
            // condition again, so a click that arrives while either flag is set starts nothing.
            Button(
                onClick = {
                    // 加载或支付进行中时忽略重复点击
                    if (!isLoading.value && !isPaying.value) {
                        // The order flow runs in the screen's scope rather than in composition.
                        // The same scope and all state holders are handed over, so whatever it
                        // writes to them recomposes this screen.
                        scope.launch {
                            // Many parameters here share the type MutableState<Boolean>, so a
                            // swapped pair would still compile. Keep this argument order in step
                            // with payScreenPayAction's parameter list.
                            payScreenPayAction(
                                targetUserId, plan, context, isLoading, errorMsg,
                                selectedPayment, order, isPaying, paySuccess,
                                showResultDialog, scope, qrBitmap, showPayDialog,
                                pollingJob, isPolling, pollTimer
                            )
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .height(56.dp),
                enabled = !isLoading.value && !isPaying.value,
                shape = RoundedCornerShape(28.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFF07C160),
                    disabledContainerColor = Color(0xFFCCCCCC)
                )
            ) {
                // The loading and paying flags are passed in so the button label can reflect the
                // current stage.
                PayScreenButtonContent(planPrice, isLoading, isPaying)
            }

            // An empty message hides the error line entirely, so clearing `errorMsg` removes the
            // text.
            if (errorMsg.value.isNotEmpty()) {
                // Shown under the button and full width, so a long message wraps and stays
                // centred.
                Text(
                    text = errorMsg.value,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp),
                    color = Color(0xFFFF3B30),
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
    }
}
