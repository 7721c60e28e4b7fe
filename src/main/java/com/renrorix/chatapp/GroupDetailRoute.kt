/*
 * Resolves the group named by the groupId argument and passes it to the group message screen,
 * turning each screen callback into a route string. The lookup tries the live conversation list
 * first, then mockGroupChats, then a placeholder GroupChat titled "群聊" whose third argument is the
 * session user id or an empty string. Only a missing groupId leaves group null, and then nothing
 * is drawn.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.GroupChatConversation
import com.renrorix.chatapp.data.mockGroupChats
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.ui.screens.GroupMessageScreen

/**
 * 群聊消息页的导航内容：依次从会话列表、模拟数据中查找群聊，找不到时按群 ID 临时构造一个。
 */
internal fun GroupDetailRoute(
    navController: NavHostController,
    groupConvoList: MutableState<List<GroupChatConversation>>
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry: NavBackStackEntry ->
    val groupId = entry.arguments?.getString("groupId")
    val convo = groupConvoList.value.find { it.groupChat.id == groupId }
    val group = convo?.groupChat
        ?: mockGroupChats.find { it.id == groupId }
        ?: groupId?.let { GroupChat(it, "群聊", SessionManager.getUserId() ?: "") }
    if (group != null) {
        // Forward routes end in /true, and several ids are joined with commas, so ["a","b"]
        // becomes forward/a,b/true. Sender clicks add ?source= only when source is non-empty.
        GroupMessageScreen(
            groupChat = group,
            onBack = { navController.popBackStack() },
            onNotificationSettings = { navController.navigate("group_info/${group.id}") },
            onSenderClick = { sender, source ->
                val route = if (source.isNotEmpty()) "friend_detail/${sender.id}?source=${source}" else "friend_detail/${sender.id}"
                navController.navigate(route)
            },
            onGroupInfoClick = { id -> navController.navigate("group_info/$id") },
            onPostClick = { postId -> navController.navigate("post_detail/$postId") },
            onForwardMessage = { messageId -> navController.navigate("forward/$messageId/true") },
            onForwardMessages = { messageIds ->
                navController.navigate("forward/${messageIds.joinToString(",")}/true")
            }
        )
    }
}
