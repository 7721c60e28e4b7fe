/*
 * Shows the chat for the friendId navigation argument, either straight from the supplied chat list
 * or after loading the friend from the network. A list entry whose user id matches is passed
 * directly to ChatDetailScreen. Otherwise a LaunchedEffect fetches friend details, gets or creates
 * a chat session, records it in local message storage, and writes the results into remembered
 * state. That state picks one of three views: a spinner, the chat screen built from the loaded
 * friend, or an error text. Both chat branches map each screen callback to the same route strings.
 */
package com.renrorix.chatapp

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.renrorix.chatapp.data.AppDataStore
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.entity.LocalChat
import com.renrorix.chatapp.network.FriendRepository
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.ui.screens.ChatDetailScreen

/**
 * 聊天详情路由内容
 * 处理从API加载好友信息并显示聊天详情
 */
@Composable
internal fun AnimatedContentScope.ChatDetailRouteContent(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
    context: Context,
    chatList: List<Chat>
) {
    // A missing arguments bundle or key becomes an empty string, which is still used for the list
    // lookup and the API request.
    val friendId = backStackEntry.arguments?.getString("friendId") ?: ""
    // 先从本地聊天列表查找
    val localChat = chatList.find { it.user.id == friendId }
    
    // This branch makes no network call. Route example: user id u1 with source x gives
    // friend_detail/u1?source=x, and forwarding ids a and b gives forward/a,b/false.
    if (localChat != null) {
        // 本地有聊天记录，直接显示
        ChatDetailScreen(
            chat = localChat,
            onBack = { navController.popBackStack() },
            onFriendDetail = { user, source ->
                val route = if (source.isNotEmpty()) {
                    "friend_detail/${user.id}?source=$source"
                } else {
                    "friend_detail/${user.id}"
                }
                navController.navigate(route)
            },
            onGroupDetail = { groupId ->
                navController.navigate("group_info/$groupId")
            },
            onPostDetail = { postId ->
                navController.navigate("post_detail/$postId")
            },
            onForward = { messageId ->
                navController.navigate("forward/$messageId/false")
            },
            onForwardMulti = { messageIds ->
                navController.navigate("forward/${messageIds.joinToString(",")}/false")
            },
            onGoMembership = {
                navController.navigate("membership")
            }
        )
    } else {
        // 本地没有，从API加载好友信息
        var friendUser by remember { mutableStateOf<User?>(null) }
        // remember has no key, so these values survive recompositions even if friendId changes;
        // only the effect below restarts.
        var friendName by remember { mutableStateOf("") }
        var resolvedChatId by remember { mutableStateOf("") }
        var loadError by remember { mutableStateOf("") }
        // Starts true so the first frame shows the spinner until the effect finishes.
        var isLoading by remember { mutableStateOf(true) }
        
        // Keyed on friendId, so a new id cancels the running load and starts another.
        LaunchedEffect(friendId) {
            try {
                // If the preference has never been written, it reads as true, so the first request
                // includes the token.
                val returnToken = context.getSharedPreferences(AppDataStore.PREF_NAME, Context.MODE_PRIVATE)
                    .getBoolean(AppDataStore.KEY_RETURN_TO_TOKEN, true)
                var result = FriendRepository.getFriendDetail(friendId, returnToken)
                // 带 token 请求失败时，不带 token 重试一次
                if (returnToken && result.isFailure) {
                    // The retry happens only after a failed request that used the token.
                    // Reassigning result means fold sees only the retry's outcome.
                    result = FriendRepository.getFriendDetail(friendId, false)
                }
                result.fold(
                    onSuccess = { response ->
                        if (response.success) {
                            val friend = response.data.friend
                            friendUser = friend.user.toUser()
                            // An empty remark, like a missing one, gives way to userName.
                            friendName = friend.remark?.ifEmpty { null } ?: friend.user.userName
                            // 查找或创建会话，会话 ID 用于拉取和发送消息，并同步到本地会话列表
                            val session = UserRepository.getOrCreateChat(friendId)
                            // The session id is used only on Success with a non-empty id.
                            // Otherwise resolvedChatId stays empty, no local chat is written, and
                            // the chat later falls back to friendName as its id.
                            if (session is Result.Success && session.data.isNotEmpty()) {
                                resolvedChatId = session.data
                                // friendUser was assigned above, so the !! reads the user just
                                // converted from the response.
                                LocalMessageRepository.getInstance(context).ensureChatExists(
                                    LocalChat(chatId = session.data, targetId = friendId, targetName = friendName, targetAvatar = friendUser!!.avatar, lastMessage = "", lastTime = "")
                                )
                            }
                            // Cleared only after the session step, so the spinner stays visible
                            // while getOrCreateChat runs.
                            isLoading = false
                        } else {
                            // A response that arrives but reports failure shows its own message,
                            // or the fallback when msg is null.
                            loadError = response.msg ?: "加载失败"
                            isLoading = false
                        }
                    },
                    onFailure = { error ->
                        loadError = error.message ?: "网络错误"
                        isLoading = false
                    }
                )
            } catch (e: Exception) {
                // Catches exceptions thrown by the requests, the session call or the local insert,
                // and turns them into the error view.
                loadError = e.message ?: "加载失败"
                isLoading = false
            }
        }
        
        // The checks run in order: loading first, then success, which needs both a user and a
        // non-empty name, then error.
        if (isLoading) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator(color = Color(0xFF07C160))
            }
        } else if (friendUser != null && friendName.isNotEmpty()) {
            // 从API加载到好友信息，构造Chat对象
            val chat = Chat(
                id = resolvedChatId.ifEmpty { friendName },  // 会话 ID（未取到时用 name）
                user = friendUser!!,
                lastMessage = "",
                timestamp = "",
                unreadCount = 0
            )
            // Uses the same callbacks and routes as the local-list branch.
            ChatDetailScreen(
                chat = chat,
                onBack = { navController.popBackStack() },
                onFriendDetail = { user, source ->
                    val route = if (source.isNotEmpty()) {
                        "friend_detail/${user.id}?source=$source"
                    } else {
                        "friend_detail/${user.id}"
                    }
                    navController.navigate(route)
                },
                onGroupDetail = { groupId ->
                    navController.navigate("group_info/$groupId")
                },
                onPostDetail = { postId ->
                    navController.navigate("post_detail/$postId")
                },
                onForward = { messageId ->
                    navController.navigate("forward/$messageId/false")
                },
                onForwardMulti = { messageIds ->
                    navController.navigate("forward/${messageIds.joinToString(",")}/false")
                },
                onGoMembership = {
                    navController.navigate("membership")
                }
            )
        } else {
            // 加载失败
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // This is also reached when the load succeeded but friendName is empty. In that
                // case loadError is still empty, so the fallback text is shown.
                Text(
                    text = loadError.ifEmpty { "加载失败" },
                    color = Color(0xFF999999)
                )
            }
        }
    }
}
