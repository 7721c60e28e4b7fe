/*
 * Shows the selected or unselected drawable at 22dp depending on checked. It holds no state and
 * handles no clicks, so toggling belongs to the caller, through a parent click or the modifier.
 */
package com.renrorix.chatapp.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.renrorix.chatapp.R

// 多选模式下的圆形勾选框
@Composable
fun CircularCheckBox(checked: Boolean, modifier: Modifier = Modifier) {
    Image(
        painter = painterResource(if (checked) R.drawable.ic_check_selected else R.drawable.ic_check_unselected),
        contentDescription = if (checked) "已选择" else "未选择",
        modifier = modifier.size(22.dp)
    )
}
