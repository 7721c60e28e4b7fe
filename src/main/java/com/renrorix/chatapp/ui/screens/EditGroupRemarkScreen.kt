package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.Composable
import com.renrorix.chatapp.network.UserRepository

/**
 * 编辑我对本群的备注（只有自己可见）：保存到服务器成功后回调 onSave(新备注)。
 * currentRemark 可能在首次显示后才加载到，此时输入框随之更新。
 */
@Composable
fun EditGroupRemarkScreen(
    groupId: String,
    currentRemark: String,
    onBack: () -> Unit,
    onSave: (String) -> Unit
) = GroupTextEditPage(
    title = "群聊备注",
    initial = currentRemark,
    placeholder = "群聊的备注仅自己可见",
    singleLine = true,
    onBack = onBack,
    save = { UserRepository.updateGroupRemark(groupId, it) },
    onSaved = onSave
)
