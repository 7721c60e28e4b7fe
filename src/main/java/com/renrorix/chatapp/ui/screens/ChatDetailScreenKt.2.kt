package com.renrorix.chatapp.ui.screens

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R
import com.renrorix.chatapp.data.Message

@Composable
fun MessageActionMenu(message: Message, onCopy: () -> Unit = {}, onForward: () -> Unit = {}, onRecall: () -> Unit = {}, onMultiSelect: () -> Unit = {}, onQuote: () -> Unit = {}, onDelete: () -> Unit = {}, onDismiss: () -> Unit = {}): Unit {
    val context = LocalContext.current
    val actions = mutableListOf<MessageAction>()
    actions.add(MessageAction("复制", R.drawable.ic_copy))
    actions.add(MessageAction("转发", R.drawable.ic_forward))
    // Only the sender's own messages get recall, so the menu has 6 entries (two rows of 3) for
    // them and 5 entries (rows of 3 and 2) otherwise.
    if (message.isSelf) {
        actions.add(MessageAction("撤回", R.drawable.ic_recall))
    }
    actions.add(MessageAction("多选", R.drawable.ic_multiselect))
    actions.add(MessageAction("引用", R.drawable.ic_quote))
    actions.add(MessageAction("删除", R.drawable.ic_delete))
    Column(modifier = Modifier
        .width(180.dp).background(Color(0xFF4C4C4C), RoundedCornerShape(8.dp)).padding(horizontal = 6.dp, vertical = 10.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // 每行最多 3 个操作
        val rowActionsList = actions.chunked(3)
        for (rowActions in rowActionsList) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                for (action in rowActions) {
                    // Keyed on the action and every callback, so a new callback from the caller
                    // rebuilds the handler instead of keeping a stale one.
                    val onClick = remember(onCopy, action, onForward, onRecall, onMultiSelect, onQuote, onDelete, onDismiss) { 
                        {
                            // Dispatch goes by label text, so each label here must match the
                            // string added above exactly; a label with no branch only dismisses
                            // the menu.
                            when (action.label) {
                                "复制" -> onCopy()
                                "转发" -> onForward()
                                "撤回" -> onRecall()
                                "多选" -> onMultiSelect()
                                "引用" -> onQuote()
                                "删除" -> onDelete()
                            }
                            // Runs after every action, so the menu closes whichever entry was
                            // tapped.
                            onDismiss()
                            Unit
                        }
                    }
                    Column(modifier = Modifier
                        .clickable(onClick = onClick).padding(horizontal = 10.dp, vertical = 6.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Icon(painter = painterResource(action.iconId), contentDescription = action.label, modifier = Modifier.size(22.dp), tint = Color.White)
                        Text(text = action.label, modifier = Modifier.padding(top = 3.dp), color = Color.White, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}

/**
 * As a data class, two actions with the same label and icon compare equal, which is what the
 * remember key relies on.
 */
private data class MessageAction(
    val label: String,
    @param:DrawableRes val iconId: Int
)
