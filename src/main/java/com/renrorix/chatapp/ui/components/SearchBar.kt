/*
 * Draws a one-line search field bound directly to a MutableState owned by the caller. Every
 * keystroke updates the value the caller reads for filtering, and the caller can clear the field
 * by resetting that state. A gray hint is layered behind the field while the query is empty.
 */
package com.renrorix.chatapp.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 分享弹窗搜索栏：输入内容直接写入 searchQuery
 */
@Composable
fun SearchBar(searchQuery: MutableState<String>) {
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(imageVector = Icons.Default.Search, contentDescription = "搜索", modifier = Modifier.size(18.dp), tint = Color(0xFF999999))
        Spacer(modifier = Modifier.width(8.dp))
        // weight(1f) gives the field all the width left after the icon and spacer. The Box stacks
        // the hint and the field at the start edge so they overlap.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The hint disappears after the first character and comes back when the text is
            // cleared, including when the caller resets searchQuery.
            if (searchQuery.value.isEmpty()) {
                Text(text = "搜索好友/群", color = Color(0xFF999999), fontSize = 14.sp)
            }
            // BasicTextField draws no placeholder of its own, which is why the Text above acts as
            // one. singleLine keeps the input to one line.
            BasicTextField(
                value = searchQuery.value,
                onValueChange = { searchQuery.value = it },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                textStyle = TextStyle(color = Color.Black, fontSize = 14.sp)
            )
        }
    }
}
