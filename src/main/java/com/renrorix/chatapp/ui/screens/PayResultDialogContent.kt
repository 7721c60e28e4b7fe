/*
 * Draws a payment result card whose circle icon, colours, headline and two text lines all depend
 * on the paySuccess state. The two success lines also depend on whether targetUserId is empty. The
 * class is called as a composable through invoke, and both MutableState values are passed in by
 * the caller. The confirm button writes false into showResultDialog, then runs onPaySuccess only
 * if the payment succeeded.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Content of the payment result dialog: shows success or failure and closes the dialog on confirm.
 */
internal class PayResultDialogContent(
    private val targetUserId: String,
    private val onPaySuccess: () -> Unit,
    private val paySuccess: MutableState<Boolean>,
    private val showResultDialog: MutableState<Boolean>
) {

@Composable
public operator fun invoke() {
  val shape = RoundedCornerShape(20.dp)
  Surface(
    modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
    shape = shape,
    color = Color.White,
  ) {
    Column(
      modifier = Modifier.fillMaxWidth().padding(start = 24.dp, top = 32.dp, end = 24.dp, bottom = 24.dp),
      verticalArrangement = Arrangement.Top,
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // The 80dp Box layers a coloured circle with a white glyph centred on it; the Surface comes
      // first, so the Text is drawn on top.
      Box(
        modifier = Modifier.size(80.dp),
        contentAlignment = Alignment.Center,
      ) {
        Surface(
          modifier = Modifier.size(80.dp),
          shape = CircleShape,
          color = if (paySuccess.value) Color(0xFF07C160) else Color(0xFFFF3B30),
        ) {}
        Text(
          text = if (paySuccess.value) "✓" else "✕",
          color = Color.White,
          fontSize = 40.sp,
          fontWeight = FontWeight.Bold,
        )
      }

      Spacer(modifier = Modifier.height(20.dp))

      Text(
        text = if (paySuccess.value) "支付成功" else "支付失败",
        color = if (paySuccess.value) Color(0xFF07C160) else Color(0xFFFF3B30),
        fontSize = 20.sp,
        fontWeight = FontWeight.Bold,
      )

      Spacer(modifier = Modifier.height(12.dp))

      Text(
        text = if (paySuccess.value) {
          // A non-empty targetUserId selects the wording about a friend's membership, and an empty
          // one selects the wording about the user's own VIP status; the next text uses the same
          // split.
          if (targetUserId.isNotEmpty()) "好友会员已开通" else "恭喜您成为VIP会员"
        } else {
          "支付未完成"
        },
        color = Color(0xFF1A1A1A),
        fontSize = 17.sp,
        fontWeight = FontWeight.Medium,
      )

      Spacer(modifier = Modifier.height(8.dp))

      Text(
        text = if (paySuccess.value) {
          if (targetUserId.isNotEmpty()) "好友的会员特权已生效" else "特权已生效，尽情享受专属服务吧"
        } else {
          "您可以重新尝试支付"
        },
        color = Color(0xFF999999),
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
      )

      Spacer(modifier = Modifier.height(28.dp))

      // remember keyed on onPaySuccess keeps one lambda across recompositions and builds a new one
      // only when the callback instance changes. The lambda reads paySuccess and writes
      // showResultDialog through the State objects, so it always sees their current values without
      // them being keys.
      val onClick: () -> Unit = remember(onPaySuccess) {
        {
          // The success flag is read once, before hiding, and that local copy decides whether the
          // callback runs.
          val wasSuccess = paySuccess.value
          showResultDialog.value = false
          if (wasSuccess) {
            // Anything thrown by onPaySuccess is logged, so a failing callback never escapes
            // the click handler. The dialog is already hidden by then.
            try {
              onPaySuccess()
            } catch (e: Throwable) {
              android.util.Log.e("PayScreen", "支付成功后的更新失败", e)
            }
          }
        }
      }
      Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(48.dp),
        shape = RoundedCornerShape(24.dp),
        colors = ButtonDefaults.buttonColors(
          containerColor = if (paySuccess.value) Color(0xFF07C160) else Color(0xFF999999),
        ),
      ) {
        Text(text = "确定", color = Color.White, fontSize = 16.sp)
      }
    }
  }
}
}
