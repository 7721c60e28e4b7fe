/*
 * Builds the navigation content for editing a friend. The userId argument, or an empty string when
 * it is absent, drives a single load into remembered state. The loading flag and the loaded user
 * then choose between a spinner, the editor and a not-found message. Saving a remark rewrites that
 * friend's entry in the shared chat list, and the shared home refresh counter is raised even when
 * no chat matches.
 */
package com.renrorix.chatapp

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.ui.screens.FriendEditScreen

/**
 * 好友资料编辑页的导航内容：加载用户后显示编辑界面，保存备注时同步更新会话列表。
 */
internal fun FriendEditRoute(
    navController: NavHostController,
    chatList: MutableState<List<Chat>>,
    homeRefreshKey: MutableState<Int>
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { entry: NavBackStackEntry ->
    val uid = entry.arguments?.getString("userId") ?: ""
    var user by remember { mutableStateOf<User?>(null) }
    var loading by remember { mutableStateOf(true) }
    LaunchedEffect(uid) {
        // The effect restarts only when uid changes, and loadChatUser writes back through the two
        // callbacks that set the loading flag and the user.
        loadChatUser(uid, { loading = it }, { user = it })
    }
    if (loading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = Color(0xFF07C160))
        }
    } else if (user != null) {
        // onBack removes only this page, while onSave pops up to and including friend_detail/$uid
        // so the detail page leaves the stack too.
        FriendEditScreen(
            user = user!!,
            onBack = { navController.popBackStack() },
            onSave = { navController.popBackStack("friend_detail/$uid", inclusive = true) },
            onRemarkSaved = { newRemark ->
                val idx = chatList.value.indexOfFirst { it.user.id == uid }
                if (idx >= 0) {
                    // The chat is read again here because the list may have changed since the
                    // screen was built.
                    val chat = chatList.value[idx]
                    // An empty remark keeps the chat's current user name, so "Bob" renames the
                    // entry while "" leaves it as it was.
                    val name = if (newRemark.isEmpty()) chat.user.name else newRemark
                    // A copied list is assigned rather than edited in place, so the MutableState
                    // receives a new value and its readers recompose.
                    chatList.value = chatList.value.toMutableList().also {
                        it[idx] = chat.copy(user = chat.user.copy(name = name))
                    }
                }
                homeRefreshKey.value += 1
            }
        )
    } else {
        // Reached once loading is false and user is still null.
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("用户不存在", color = Color(0xFF999999))
        }
    }
}
