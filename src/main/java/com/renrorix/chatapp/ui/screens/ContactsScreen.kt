/*
 * Shows the user's contacts screen: a search bar, two quick-action rows for adding friends and for
 * groups, and an alphabetised friend list that can be filtered by a search query. State starts
 * from the local store through LocalMessageRepository, so friends and the group count show at
 * once. A concurrent sync then replaces friends, requests, invitations, join requests and group
 * count with each successful result. A listener from MessagePollingService patches a single
 * friend's online status in place while the screen is composed. Pending, unread requests of all
 * three kinds add up to the badge on the add-friend row, and taps or list scrolling hide the soft
 * keyboard.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrorix.chatapp.R
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.dto.FriendDTO
import com.renrorix.chatapp.network.dto.FriendRequestDTO
import com.renrorix.chatapp.network.dto.GroupInvitationDTO
import com.renrorix.chatapp.network.dto.GroupJoinRequestDTO
import com.renrorix.chatapp.service.MessagePollingService
import com.renrorix.chatapp.utils.TextUtils

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * 将 FriendDTO 转换为 User
 */
internal fun FriendDTO.toDomain(): User {
    // The remark is not carried into User, so callers that need it must pass FriendDTO.remark
    // separately, as ContactItem's remark parameter does.
    return User(
        id = this.id,
        name = this.name,
        avatar = this.avatar,
        status = this.status,
        signature = this.signature,
        age = this.age,
        gender = this.gender,
        phone = this.phone,
        region = this.region
    )
}

/**
 * 排序好友列表（有备注按备注，否则按名称）
 */
private fun sortFriends(friends: List<FriendDTO>): List<FriendDTO> {
    // The sort key is the remark when it is non-empty, otherwise the name, so a friend named
    // "Zhang" with remark "Alice" is placed by "Alice"; the ordering itself comes from
    // TextUtils.sortByName.
    return TextUtils.sortByName(friends) { friend ->
        if (friend.remark.isEmpty()) friend.name else friend.remark
    }
}

/**
 * 联系人页面
 *
 * @param modifier 修饰符
 * @param onContactClick 点击联系人回调
 * @param onGroupClick 点击群按钮回调
 * @param onAddFriend 点击加好友按钮回调
 */
@Composable
fun ContactsScreen(
    modifier: Modifier = Modifier,
    onContactClick: (User) -> Unit = { },
    onGroupClick: () -> Unit = { },
    onAddFriend: () -> Unit = { }
) {
    val context = LocalContext.current
    // Remembered so recompositions reuse one repository handle instead of calling getInstance each
    // time.
    val localRepository = remember { LocalMessageRepository.getInstance(context) }
    var searchQuery by remember { mutableStateOf("") }
    val keyboardController = LocalSoftwareKeyboardController.current
    
    // 好友列表状态（从本地读取）
    var friendsList by remember { mutableStateOf<List<FriendDTO>>(emptyList()) }
    // These lists start empty and stay empty until the background sync succeeds, because only
    // friends and group count are read from local storage.
    var friendRequests by remember { mutableStateOf<List<FriendRequestDTO>>(emptyList()) }
    var groupInvitations by remember { mutableStateOf<List<GroupInvitationDTO>>(emptyList()) }
    var groupJoinRequests by remember { mutableStateOf<List<GroupJoinRequestDTO>>(emptyList()) }
    var groupCount by remember { mutableStateOf(0) }
    // Starts true so the spinner shows until either a non-empty local friend list or the end of
    // the sync turns it off.
    var isLoading by remember { mutableStateOf(true) }
    
    // 监听在线状态变化
    DisposableEffect(Unit) {
        // The lambda reads friendsList through the state delegate when it runs, so each update
        // patches the latest list rather than the one captured at composition.
        val listener: (String, String) -> Unit = { userId, status ->
            // 更新好友列表中该好友的在线状态
            friendsList = sortFriends(friendsList.map { friend ->
                if (friend.id == userId) {
                    // Only status changes, so the sort key is untouched; the list is still passed
                    // through sortFriends so every path that writes friendsList applies the same
                    // ordering.
                    friend.copy(status = status)
                } else {
                    friend
                }
            })
        }
        // The listener is cleared when the screen leaves composition.
        MessagePollingService.setOnlineStatusListener(listener)
        
        OnlineStatusDisposable()
    }
    
    // 优先从本地读取并立即显示
    LaunchedEffect(Unit) {
        // This effect and the sync effect below both start on first composition and run
        // concurrently, each writing friendsList when it finishes.
        val localFriends = localRepository.getAllLocalFriends()
        if (localFriends.isNotEmpty()) {
            // 立即显示本地数据
            friendsList = sortFriends(localFriends.map {
                // Signature, age, gender and region are not passed here, so these entries take
                // FriendDTO's defaults until the sync supplies the full fields.
                FriendDTO(
                    id = it.id,
                    name = it.name,
                    avatar = it.avatar,
                    status = it.status,
                    phone = it.phone,
                    remark = it.remark
                )
            })
            // Cleared only when local friends exist; with an empty local store the spinner stays
            // until the sync finishes.
            isLoading = false
        }
        
        // 同时读取群组列表（只显示数量）
        val localGroups = localRepository.getAllLocalGroups()
        // Updated even when there are no local friends, so the group row can show a count before
        // the sync returns.
        groupCount = localGroups.size
    }
    
    // 后台同步
    LaunchedEffect(Unit) {
        // coroutineScope lets the five requests run in parallel and returns only after all of them
        // finish; if one throws rather than returning a failed Result, the scope cancels the
        // others.
        coroutineScope {
            val friendsDeferred = async {
                localRepository.getAllFriends()
            }
            val friendRequestsDeferred = async {
                localRepository.getFriendRequests()
            }
            val groupInvitationsDeferred = async {
                localRepository.getGroupInvitations()
            }
            val groupJoinRequestsDeferred = async {
                localRepository.getGroupJoinRequests()
            }
            val groupsDeferred = async {
                localRepository.getAllGroups()
            }
            
            // Awaiting in a fixed order costs nothing extra, since all five are already running;
            // total time is that of the slowest call.
            val friendsResult = friendsDeferred.await()
            val requestsResult = friendRequestsDeferred.await()
            val invitationsResult = groupInvitationsDeferred.await()
            val joinRequestsResult = groupJoinRequestsDeferred.await()
            val groupsResult = groupsDeferred.await()
            
            // 更新好友列表
            if (friendsResult.isSuccess) {
                // A failed Result leaves the previous list, from local storage or an earlier sync,
                // in place instead of clearing it.
                val syncedFriends = friendsResult.getOrNull() ?: emptyList()
                friendsList = sortFriends(syncedFriends.map {
                    FriendDTO(
                        id = it.id,
                        name = it.name,
                        avatar = it.avatar,
                        status = it.status,
                        signature = it.signature,
                        age = it.age,
                        gender = it.gender,
                        phone = it.phone,
                        region = it.region,
                        remark = it.remark
                    )
                })
            }
            
            // 更新好友请求
            if (requestsResult.isSuccess) {
                friendRequests = requestsResult.getOrNull() ?: emptyList()
            }
            
            // 更新群邀请
            if (invitationsResult.isSuccess) {
                groupInvitations = invitationsResult.getOrNull() ?: emptyList()
            }
            
            // 更新群申请
            if (joinRequestsResult.isSuccess) {
                groupJoinRequests = joinRequestsResult.getOrNull() ?: emptyList()
            }
            
            // 更新群组数量
            if (groupsResult.isSuccess) {
                // Example: a successful result with 3 groups makes the group row read "群 3"; a
                // success carrying null sets the count to 0.
                groupCount = groupsResult.getOrNull()?.size ?: 0
            }
            
            // Runs whether or not the requests succeeded, so the spinner always ends once the sync
            // completes.
            isLoading = false
        }
    }

    // 计算未读且待处理的请求数量
    val unreadFriendRequests = friendRequests.count { !it.is_read && it.status == "pending" }
    // Recomputed on every recomposition from the current lists; an item counts only when it is
    // both unread and still "pending".
    val unreadGroupInvitations = groupInvitations.count { !it.is_read && it.status == "pending" }
    val unreadGroupJoinRequests = groupJoinRequests.count { !it.is_read && it.status == "pending" }
    // Example: 2 unread pending friend requests, 1 unread pending group invitation and 0 join
    // requests give a badge of 3.
    val unreadCount = unreadFriendRequests + unreadGroupInvitations + unreadGroupJoinRequests

    // The clickable has no ripple indication, so tapping empty space anywhere on the screen hides
    // the keyboard without visible feedback.
    Surface(
        modifier = modifier
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { keyboardController?.hide() }
            ),
        color = Color(0xFFF5F5F5)
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 搜索栏
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                // The query lives in this screen, so the filtering below recomputes on each
                // keystroke.
                ContactsSearchBar(
                    searchQuery = searchQuery,
                    onSearchQueryChange = { searchQuery = it }
                )
            }

            if (isLoading) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Shown only while isLoading is true; the search bar above stays usable during
                    // loading.
                    CircularProgressIndicator(color = Color(0xFF07C160))
                }
            } else {
                // 搜索结果列表
                if ( searchQuery.isNotBlank()) {
                    // Only ASCII spaces are stripped, from the query and the names alike, so
                    // "138 0013" searches for "1380013". Matching is case-sensitive and checks the
                    // remark shown in the list, name, id and phone.
                    val searchKeyword = searchQuery.replace(" ", "")
                    // The filter runs on every recomposition over the full friend list and keeps
                    // its sorted order.
                    val searchResults = friendsList.filter { friend ->
                        friend.remark.replace(" ", "").contains(searchKeyword) ||
                        friend.name.replace(" ", "").contains(searchKeyword) ||
                        friend.id.contains(searchKeyword) ||
                        friend.phone.contains(searchKeyword)
                    }

                    // Each branch has its own remembered list state, so switching between search
                    // and the default list does not share scroll position.
                    val listState = rememberLazyListState()

                    LaunchedEffect(listState) {
                        var lastScrollTime = 0L
                        snapshotFlow { listState.isScrollInProgress }
                            .collect { isScrolling ->
                                if (isScrolling) {
                                    // Scrolling hides the keyboard immediately so it does not
                                    // cover the results being scrolled.
                                    keyboardController?.hide()
                                    lastScrollTime = System.currentTimeMillis()
                                } else if (lastScrollTime > 0) {
                                    // After scrolling stops, the keyboard is hidden again after
                                    // 300 ms and the timestamp is reset, so only a later scroll
                                    // start re-arms this branch.
                                    kotlinx.coroutines.delay(300)
                                    keyboardController?.hide()
                                    lastScrollTime = 0L
                                }
                            }
                    }

                    // weight(1f) gives the list all the Column height left below the search bar;
                    // the 80 dp bottom padding lets the last rows scroll clear of the screen
                    // bottom.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .padding(top = 8.dp),
                        contentPadding = PaddingValues(bottom = 80.dp),
                        state = listState
                    ) {
                        // With no matches the list holds a single empty item, so nothing is drawn
                        // below the search bar.
                        if (searchResults.isEmpty()) {
                            item {
                            }
                        } else {
                            items(searchResults.size) { index ->
                                ContactItem(
                                    contact = searchResults[index].toDomain(),
                                    remark = searchResults[index].remark,
                                    onContactClick = onContactClick
                                )
                            }
                        }
                    }
                } else {
                    // 默认列表
                    val listState = rememberLazyListState()
                    
                    // 监听滚动状态，收起键盘
                    // 使用防抖机制：开始滚动立即收起，停止0.3秒后再次确保收起
                    LaunchedEffect(listState) {
                        // As in the search list, the zero check skips the initial false emission.
                        var lastScrollTime = 0L
                        // isScrollInProgress is observed as a flow, so the collector runs only
                        // when scrolling starts or stops.
                        snapshotFlow { listState.isScrollInProgress }
                            .collect { isScrolling ->
                                if (isScrolling) {
                                    // 滚动开始：立即收起键盘
                                    keyboardController?.hide()
                                    // This branch never resets lastScrollTime, so every stop event
                                    // after the first scroll passes the zero check.
                                    lastScrollTime = System.currentTimeMillis()
                                } else if (lastScrollTime > 0) {
                                    // 滚动结束：等待0.3秒后再次确保键盘收起
                                    kotlinx.coroutines.delay(300)
                                    // The value is read after the delay, so if a new scroll
                                    // started during the wait, the timestamp is newer and this
                                    // extra hide is skipped.
                                    if (System.currentTimeMillis() - lastScrollTime >= 300) {
                                        keyboardController?.hide()
                                    }
                                }
                            }
                    }
                    
                    // The two action rows are list items rather than fixed headers, so they scroll
                    // away with the friends.
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f),
                        contentPadding = PaddingValues(bottom = 80.dp),
                        state = listState
                    ) {
                        // 顶部功能栏（作为列表第一项）
                        item {
                            // 加好友（带徽章）
                            QuickActionBar(
                                modifier = Modifier.fillMaxWidth(),
                                onClick = onAddFriend,
                                icon = painterResource(R.drawable.ic_contacts),
                                title = "加好友",
                                badge = if (unreadCount > 0) unreadCount else null
                            )
                        }
                        // Example: with 0 groups the title is "群 " with an empty count; with 5 it
                        // reads "群 5".
                        item {
                            // 群
                            QuickActionBar(
                                modifier = Modifier.fillMaxWidth(),
                                onClick = onGroupClick,
                                icon = painterResource(R.drawable.ic_group),
                                title = "群 ${if (groupCount > 0) groupCount else ""}",
                                showArrow = true
                            )
                        }
                        
                        // 好友列表
                        if (friendsList.isNotEmpty()) {
                            // The header is added only when there is at least one friend to list
                            // beneath it.
                            item {
                                Text(
                                    text = "星标朋友",
                                    fontSize = 14.sp,
                                    color = Color.Gray,
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                                )
                            }
                        }
                        // An empty friend list still leaves the two action rows above, followed by
                        // a single empty item.
                        if (friendsList.isEmpty()) {
                            item {
                            }
                        } else {
                            // Items are addressed by index with no stable keys, so a status update
                            // that re-sorts the list re-binds rows by position.
                            items(friendsList.size) { index ->
                                ContactItem(
                                    contact = friendsList[index].toDomain(),
                                    remark = friendsList[index].remark,
                                    onContactClick = onContactClick
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * 联系人列表项
 *
 * @param contact 联系人
 * @param remark 备注
 * @param onContactClick 点击联系人回调
 */
@Composable
fun ContactItem(
    contact: User,
    remark: String = "",
    onContactClick: (User) -> Unit = { }
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onContactClick(contact) },
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Shows the remark when set, otherwise the name, matching the key sortFriends orders
            // by.
            Text(
                text = if (remark.isEmpty()) contact.name else remark,
                fontSize = 16.sp
            )
        }
    }
}
