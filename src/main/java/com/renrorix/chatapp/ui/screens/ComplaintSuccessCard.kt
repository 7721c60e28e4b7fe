/*
 * Builds the content of the success card shown after a complaint is sent: a centered title, an
 * explanatory line and a full-width confirm button. It is invoked as a ColumnScope extension, so
 * the caller places it inside a column. The button writes false to the same showSuccessDialogState
 * that submitComplaint sets to true, and that is how the card is dismissed.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 提交成功卡片内容 */
class ComplaintSuccessCard(private val showSuccessDialogState: MutableState<Boolean>) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The inner Column fills the width, adds 24dp side and 28dp top and bottom padding, and
        // centers each child horizontally.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 28.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = "投诉举报已提交",
                color = Color(0xFF111111),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            // Spacers of 14dp and 24dp separate the title, the body and the button.
            Spacer(Modifier.height(14.dp))
            Text(
                text = "已收到您的投诉举报，客服会尽快处理。",
                color = Color(0xFF555555),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                lineHeight = 20.sp
            )
            Spacer(Modifier.height(24.dp))
            // The 22dp corner radius is half the 44dp height, which gives the button fully rounded
            // ends.
            Button(
                onClick = { showSuccessDialogState.value = false },
                modifier = Modifier.fillMaxWidth().height(44.dp),
                shape = RoundedCornerShape(22.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
            ) {
                Text(text = "知道了", color = Color.White, fontSize = 15.sp)
            }
        }
    }
}
