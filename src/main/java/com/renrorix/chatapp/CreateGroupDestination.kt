/*
 * Handles the create-group destination. When the screen reports a new group, it stores a local
 * group row and then fills it: it either imports the server's messages or writes one local system
 * message. It then records a summary and bumps the shared home counter. That work runs on the
 * injected scope while navigation moves straight to the group chat, so the chat page can open
 * before those writes finish.
 */
package com.renrorix.chatapp

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.deduplicateAndInsert
import com.renrorix.chatapp.data.local.entity.LocalGroupChat
import com.renrorix.chatapp.data.local.entity.LocalMessage
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.service.MessagePollingService
import com.renrorix.chatapp.ui.screens.CreateGroupScreen
import com.renrorix.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 建群后确保本地存在该群聊；若服务端已有群消息，则去重写入并以最后一条更新会话摘要，
 * 否则写入系统消息"XX 邀请 XX 加入了群聊"（无邀请成员时为"群聊已创建"）。
 * 完成后通知首页刷新。
 */
internal class CreateGroupDestination(
    private val navController: NavHostController,
    private val context: Context,
    private val scope: CoroutineScope,
    private val homeRefreshKey: MutableState<Int>
) {
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        CreateGroupScreen(
            onBack = { navController.popBackStack() },
            onCreated = { groupId, groupName, memberNames ->
                val repo = LocalMessageRepository.getInstance(context)
                scope.launch {
                    // Stores a placeholder row with an empty summary and zero counts, so the group
                    // exists locally before messages are imported or the summary is updated.
                    repo.ensureGroupChatExists(
                        LocalGroupChat(
                            groupId = groupId,
                            groupName = groupName,
                            lastMessage = "",
                            lastTime = "",
                            unreadCount = 0,
                            memberCount = 0
                        )
                    )
                    // A failed result and an empty list both fall through to the system-message
                    // branch.
                    val msgResult = UserRepository.listGroupMessages(groupId)
                    var systemMessage: String
                    var sendTime: String
                    if (msgResult is Result.Success && msgResult.data.isNotEmpty()) {
                        repo.deduplicateAndInsert(msgResult.data, groupId)
                        // The last element of the list is taken as the latest message, and it
                        // supplies both the summary text and the time.
                        val latest = msgResult.data.last()
                        // Non-text types map to a bracketed placeholder. Any other type, including
                        // plain text, shows its raw content.
                        systemMessage = when (latest.type) {
                            "voice" -> "[语音]"
                            "image" -> "[图片]"
                            "video" -> "[视频]"
                            "group_card" -> "[群聊]"
                            "emoji" -> "[表情]"
                            "card" -> "[个人名片]"
                            "post_share" -> "[帖子]"
                            else -> latest.content
                        }
                        sendTime = latest.send_time
                    } else {
                        // The profile is only used to name the creator. A failed fetch or an empty
                        // name falls back to 我.
                        val profileResult = UserRepository.getProfile()
                        val creatorName = if (profileResult is Result.Success) {
                            profileResult.data.name.ifEmpty { "我" }
                        } else {
                            "我"
                        }
                        // For example, creator X with memberNames [A, B] gives "X 邀请 A、B 加入了群聊".
                        // An empty member list gives 群聊已创建.
                        systemMessage = if (memberNames.isNotEmpty()) {
                            "$creatorName 邀请 ${memberNames.joinToString("、")} 加入了群聊"
                        } else {
                            "群聊已创建"
                        }
                        sendTime = TimeFormat.nowString()
                        // The id is built from groupId alone, so every system message created here
                        // for one group shares the same id. Only the group id, text, the "system"
                        // type and the time carry real values.
                        val sysMsg = LocalMessage(
                            "local_sys_$groupId",
                            groupId,
                            "",
                            "",
                            "",
                            systemMessage,
                            "system",
                            sendTime,
                            false,
                            false,
                            false,
                            "",
                            false,
                            "",
                            "",
                            "",
                            "",
                            "",
                            ""
                        )
                        // The message goes into the polling service's in-memory flow for this
                        // group as well as into the database.
                        MessagePollingService.appendMessageToFlow(groupId, sysMsg)
                        repo.insertMessage(sysMsg)
                    }
                    // Both branches end here, so the summary comes from either the latest server
                    // message or the new system message.
                    repo.updateGroupChatLastMessage(groupId, systemMessage, sendTime, 0)
                    // This runs only after all the writes above have finished, so any reload it
                    // triggers sees the new summary.
                    homeRefreshKey.value++
                }
                // 先弹出建群页，再跳转群聊聊天页。
                navController.popBackStack()
                navController.navigate("group_detail/$groupId")
            }
        )
    }
}
