/*
 * Shows placeholder text that embeds the currently selected target type; because it reads the
 * state's value during composition, changing the selection rewrites the hint.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/** 随举报对象切换动态渲染的输入提示 */
class ComplaintTargetHint(private val selectedTargetTypeState: MutableState<String>) {
    @Composable
    operator fun invoke() {
        Text(
            text = "请输入被举报${selectedTargetTypeState.value}的ID",
            color = Color(0xFFBBBBBB),
            fontSize = 14.sp
        )
    }
}
