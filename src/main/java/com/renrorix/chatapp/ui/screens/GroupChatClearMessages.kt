/*
 * Deletes one group's locally stored messages through the shared repository, then confirms with a
 * short toast.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.renrorix.chatapp.data.local.LocalMessageRepository

/**
 * 清空聊天记录（仅操作当前群）
 */
internal suspend fun clearGroupMessages(context: Context, groupId: String) {
    val localRepo = LocalMessageRepository.Companion.getInstance(context)
    localRepo.deleteGroupMessagesByGroupId(groupId)
    // Reached only if the delete returns without throwing.
    Toast.makeText(context, "已清空", Toast.LENGTH_SHORT).show()
}
