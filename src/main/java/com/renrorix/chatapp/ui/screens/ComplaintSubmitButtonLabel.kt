/*
 * Renders the submit button's label as a RowScope extension, so it can only be invoked inside
 * Row-scoped content such as a Button's, and switches its text on the shared submitting flag that
 * submitComplaint clears.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/** 提交按钮内文字 */
class ComplaintSubmitButtonLabel(private val submittingState: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = if (submittingState.value) "提交中..." else "提交举报",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
