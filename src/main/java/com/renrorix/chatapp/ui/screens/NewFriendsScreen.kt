/*
 * Loads three request lists at once, merges them into one NewFriendItem list sorted newest first,
 * and shows it in a lazy list keyed by each item's prefixed id. itemsState and loading are the
 * shared state. The launched effect fills them each time the screen enters composition. Each row
 * built by NewFriendItemContent receives itemsState, the scope, the context and the callbacks, so
 * a row can replace the list and notify onRefresh.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * 新的朋友：收到的好友申请、群邀请、入群申请合并为一个列表（按时间倒序）。
 * 点击查看详情（未读的先标记已读），长按删除。
 *
 * @param onRefresh 申请状态变化（已读、删除）后通知外部刷新未读数
 * @param onFriendRequestClick 好友申请详情，参数为 FriendRequestDTO 的 JSON
 * @param onGroupInvitationClick 群邀请详情，参数为 GroupInvitationDTO 的 JSON
 * @param onGroupJoinRequestClick 入群申请详情，参数为 GroupJoinRequestDTO 的 JSON
 */
@Composable
fun NewFriendsScreen(
    onNavigateBack: () -> Unit,
    onRefresh: () -> Unit,
    onFriendRequestClick: (String) -> Unit,
    onGroupInvitationClick: (String) -> Unit,
    onGroupJoinRequestClick: (String) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Held as a MutableState that the rows also receive, so a row action that replaces the list
    // makes the whole screen recompose.
    val itemsState = remember { mutableStateOf<List<NewFriendItem>>(emptyList()) }
    // Starts true, so an empty list seen before the first load finishes shows the spinner rather
    // than the empty message.
    val loading = remember { mutableStateOf(true) }

    // 每次进入页面（包括从详情页返回）重新加载；某一类加载失败时只少这一类
    LaunchedEffect(Unit) {
        // coroutineScope returns only after all three async calls finish, so loading turns false
        // only after the merged list is set.
        coroutineScope {
            val friends = async { UserRepository.listFriendRequests() }
            val invitations = async { UserRepository.listGroupInvitations() }
            val joinRequests = async { UserRepository.listAllGroupJoinRequests() }
            // Any result that is not Result.Success is skipped. For example, 2 friend requests, a
            // failed invitation call and 1 join request give a list of 3 items.
            val list = mutableListOf<NewFriendItem>()
            (friends.await() as? Result.Success)?.data?.forEach { list.add(NewFriendItem.Friend(it)) }
            (invitations.await() as? Result.Success)?.data?.forEach { list.add(NewFriendItem.Group(it)) }
            (joinRequests.await() as? Result.Success)?.data?.forEach { list.add(NewFriendItem.JoinRequest(it)) }
            // Sorted descending by the requestTime strings, so the newest item comes first only
            // when those strings sort in time order.
            itemsState.value = list.sortedByDescending { it.requestTime }
        }
        loading.value = false
    }

    Surface(modifier = Modifier.fillMaxSize(), color = Color(0xFFF5F5F5)) {
        Column(modifier = Modifier.fillMaxSize()) {
            FriendPageTopBar(title = "新的朋友", onBack = onNavigateBack)
            val items = itemsState.value
            // Loading is checked first, so "no new friends" appears only after a finished load
            // returns no items.
            when {
                loading.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = Color(0xFF07C160))
                }
                items.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("暂无新的朋友", color = Color(0xFF999999), fontSize = 14.sp)
                }
                else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                    // Keys built from the prefixed ids let each row keep its remembered state,
                    // such as an open delete dialog, when rows above it are removed. The content
                    // type is the subclass name, so rows of the same kind share layout reuse.
                    items(
                        count = items.size,
                        key = NewFriendItemKey({ it.id }, items),
                        contentType = NewFriendItemContentType({ it::class.java.simpleName }, items)
                    ) { index ->
                        NewFriendItemContent(
                            items, scope, onRefresh, onFriendRequestClick, itemsState, context,
                            onGroupInvitationClick, onGroupJoinRequestClick
                        )(this, index)
                    }
                }
            }
        }
    }
}
