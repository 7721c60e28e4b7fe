/*
 * Fetches the user's groups through LocalMessageRepository and, for each one, makes sure a local
 * group chat row exists and then writes the fetched name, member count and remark onto it. A null
 * remark is stored as empty text.
 */
package com.renrorix.chatapp

import android.content.Context
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.entity.LocalGroupChat

/**
 * 登录 / 切换用户后缓存好友与群聊到本地库：好友表整体替换，群聊会话补齐并更新名称、人数、备注。
 * 请求失败时保留本地已有数据。
 */
internal suspend fun chatAppCacheFriendsAndGroups(context: Context) {
    val repo = LocalMessageRepository.getInstance(context)
    // The value returned by getAllFriends is not used here.
    repo.getAllFriends()
    // getOrNull turns a failed fetch into null, which skips the loop.
    repo.getAllGroups().getOrNull()?.forEach { g ->
        repo.ensureGroupChatExists(
            LocalGroupChat(groupId = g.id, groupName = g.name, lastMessage = g.last_message, lastTime = g.last_time,
                remark = g.remark ?: "", memberCount = g.member_count)
        )
        repo.updateGroupChatInfo(g.id, g.name, g.member_count, g.remark ?: "")
    }
}
