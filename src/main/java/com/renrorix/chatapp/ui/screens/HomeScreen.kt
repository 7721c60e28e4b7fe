/*
 * Renders the home message list, which mixes one-to-one and group conversations. They are read
 * from the local message store into state holders that the caller owns. While the screen is
 * resumed, a coroutine loop syncs messages once, merges the server's chat and group lists into the
 * local store, rereads the store and then waits three seconds. Bumping homeRefreshKey triggers a
 * single reread, and each long-press action bumps it once it completes. On every recomposition,
 * buildHomeConversations merges both lists and the pinned and muted id sets into one sorted list,
 * which drives the rows and the top-bar unread total.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.renrorix.chatapp.R
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.GroupChat
import com.renrorix.chatapp.data.GroupChatConversation
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.entity.LocalChat
import com.renrorix.chatapp.data.local.entity.LocalFriend
import com.renrorix.chatapp.data.local.entity.LocalGroupChat
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.service.MessagePollingService
import com.renrorix.chatapp.ui.components.GroupAvatarView
import com.renrorix.chatapp.ui.components.NetworkAvatar
import com.renrorix.chatapp.ui.util.MessageFormat
import com.renrorix.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Log tag used by the two catch blocks below for store-read and server-merge failures.
 */
private const val TAG = "HomeScreen"

/** 首页在前台时的刷新间隔：同步一轮消息并合并服务器会话列表后重新读取本地会话 */
private const val HOME_REFRESH_INTERVAL_MS = 3000L

/** 首页列表中的一项：单聊（chat）或群聊（group），二者只有一个非空 */
private data class HomeConversation(
    val key: String,
    val chat: Chat?,
    val group: GroupChatConversation?,
    val isPinned: Boolean,
    val isMuted: Boolean,
    val lastTime: String,
    val unreadCount: Int
)

/**
 * 首页（消息）：单聊与群聊会话混排，置顶在前，其余按最后消息时间倒序。
 *
 * 会话来自本地库（MessagePollingService 同步入库 + 服务器会话列表合并），
 * 读取后写入主机状态 [chatList] / [groupConvoList] 与按用户的 [HomeConversationCache]；
 * [mutedChatIds] 为免打扰的单聊 ID（群聊的免打扰在 GroupChatConversation.isMuted），供底部角标排除。
 * [homeRefreshKey] 变化时重新读取本地库；[homeScrollKey] 变化时列表滚动到顶部。
 * 长按会话可置顶、免打扰、删除。
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(
    chatList: MutableState<List<Chat>>,
    groupConvoList: MutableState<List<GroupChatConversation>>,
    mutedChatIds: MutableState<Set<String>>,
    homeRefreshKey: MutableState<Int>,
    homeScrollKey: MutableState<Int>,
    onChatClick: (Chat) -> Unit,
    onGroupClick: (GroupChatConversation) -> Unit,
    onAddFriend: () -> Unit,
    onCreateGroup: () -> Unit,
    onSearchNearby: () -> Unit,
    modifier: Modifier = Modifier
) {
    /**
     * The context is captured by the refresh loop and the long-press actions for Toasts and
     * service calls.
     */
    val context = LocalContext.current
    val localRepo = remember { LocalMessageRepository.getInstance(context) }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val listState = rememberLazyListState()
    val showMenu = remember { mutableStateOf(false) }
    /**
     * Pinned single-chat ids live only in this composition and are refilled by every reload. Group
     * pin state travels inside each GroupChatConversation instead.
     */
    val pinnedChatIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    /**
     * Holds the running refresh loop so that ON_RESUME can cancel any previous loop before
     * starting a new one. Without that, two loops could sync and reload at once.
     */
    val refreshJob = remember { mutableStateOf<Job?>(null) }
    /**
     * The user id is read from the session on every recomposition rather than remembered, so the
     * remember(userId) block below reacts whenever the logged-in user changes.
     */
    val userId = SessionManager.getUserId() ?: ""

    // 先显示该用户上次的会话（换了用户则为空），随后由本地库刷新
    remember(userId) {
        // This block runs on first composition and again whenever userId changes. Because it fills
        // the caller's lists from the per-user snapshot right away, rows appear before the first
        // store read finishes.
        val (chats, groups) = HomeConversationCache.snapshotFor(userId)
        chatList.value = chats
        groupConvoList.value = groups
        userId
    }

    // 其他页面修改了会话（备注、群名、免打扰等）后递增 homeRefreshKey，这里重新读取本地库
    LaunchedEffect(homeRefreshKey.value) {
        // The effect also runs on first composition. A new key value cancels any reload still in
        // flight and starts a fresh one.
        reloadHomeConversations(localRepo, userId, chatList, groupConvoList, mutedChatIds, pinnedChatIds)
    }

    // 页面可见（RESUMED）时循环刷新，离开时停止
    DisposableEffect(lifecycleOwner) {
        // A lifecycle observer that is added late is still brought up to the current state. If the
        // owner is already resumed when the effect runs, ON_RESUME fires at once and the loop
        // starts without waiting for a new resume.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    refreshJob.value?.cancel()
                    refreshJob.value = scope.launch {
                        // The order of steps matters. The sync runs first so that freshly pulled
                        // messages are already in the store. The merge runs next so that
                        // server-only conversations exist locally. Only after both does the reload
                        // read the store. The delay comes last, so the first refresh happens
                        // immediately.
                        while (isActive) {
                            MessagePollingService.syncOnce(context)
                            mergeServerConversations(localRepo)
                            reloadHomeConversations(localRepo, userId, chatList, groupConvoList, mutedChatIds, pinnedChatIds)
                            delay(HOME_REFRESH_INTERVAL_MS)
                        }
                    }
                }
                // Pausing stops the loop. The next ON_RESUME then starts a fresh loop that
                // refreshes at once.
                Lifecycle.Event.ON_PAUSE -> refreshJob.value?.cancel()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The lifecycle owner and the observer are handed to ObserverDisposable, which this effect
        // returns as its disposal handle.
        ObserverDisposable(lifecycleOwner, observer)
    }
    DisposableEffect(Unit) {
        // The shared refreshJob holder is handed to RefreshJobDisposable as the disposal handle of
        // this effect.
        RefreshJobDisposable(refreshJob)
    }

    // 好友在线状态变化时更新会话中的用户状态
    DisposableEffect(Unit) {
        // The listener rewrites only chats whose user id equals friendId and leaves every other
        // entry untouched. For example, a status change for friend "f1" copies only the chat with
        // user.id "f1" and gives it the new status. The change lasts until the next reload
        // rebuilds the list from the store.
        MessagePollingService.setOnlineStatusListener { friendId, status ->
            chatList.value = chatList.value.map {
                if (it.user.id == friendId) it.copy(user = it.user.copy(status = status)) else it
            }
        }
        HomeScreenOnDispose()
    }

    // 点击底部「消息」标签（homeScrollKey 递增）时滚动到顶部；返回首页时不重复滚动
    val handledScrollKey = rememberSaveable { mutableStateOf(homeScrollKey.value) }
    LaunchedEffect(homeScrollKey.value) {
        // LaunchedEffect also runs once on entry. This comparison is what keeps that first run
        // from scrolling.
        if (homeScrollKey.value != handledScrollKey.value) {
            handledScrollKey.value = homeScrollKey.value
            listState.animateScrollToItem(0)
        }
    }

    /**
     * The merged list is rebuilt on every recomposition from the current state values, so any
     * write to these four states reorders the rows.
     */
    val conversations = buildHomeConversations(chatList.value, groupConvoList.value, pinnedChatIds.value, mutedChatIds.value)
    /**
     * Muted conversations are left out of the title count. For example, a chat with 2 unread plus
     * a muted group with 5 unread shows "消息(2)".
     */
    val totalUnread = conversations.filter { !it.isMuted }.sumOf { it.unreadCount }

    // 长按菜单的操作完成后刷新列表
    fun runAction(action: suspend () -> Unit) {
        // 操作里会弹 Toast，始终在主线程上继续
        scope.launch(Dispatchers.Main) {
            // The key is bumped only after the action returns normally. That bump restarts the
            // homeRefreshKey effect, which rereads the store and so shows the new pin, mute or
            // delete state.
            action()
            homeRefreshKey.value = homeRefreshKey.value + 1
        }
    }

    Surface(modifier = modifier.fillMaxSize(), color = Color.White) {
        Column(modifier = Modifier.fillMaxSize()) {
            HomeTopBar(
                totalUnread = totalUnread,
                showMenu = showMenu,
                onAddFriend = onAddFriend,
                onCreateGroup = onCreateGroup,
                onSearchNearby = onSearchNearby
            )
            // The empty state appears whenever the merged list is empty, including before the
            // first reload when the user's snapshot held nothing.
            if (conversations.isEmpty()) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFFF5F5F5)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = "暂无聊天", color = Color(0xFF999999), fontSize = 14.sp)
                }
            } else {
                LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                    // Rows are keyed by the prefixed key, so remembered per-row state such as an
                    // open long-press menu stays with its conversation when the order changes.
                    items(conversations, key = { it.key }) { item ->
                        HomeConversationItem(
                            item = item,
                            onClick = {
                                item.chat?.let(onChatClick)
                                item.group?.let(onGroupClick)
                            },
                            onTogglePin = {
                                runAction {
                                    // buildHomeConversations sets exactly one of chat and group,
                                    // so exactly one branch runs in each action below.
                                    val chat = item.chat
                                    val group = item.group
                                    if (chat != null) {
                                        // The callback is a no-op lambda and the state holders are
                                        // fresh ones that nothing in this file keeps. Whatever the
                                        // helper writes into them is not read back; the list
                                        // learns the new pin state from the reload that runAction
                                        // triggers.
                                        pinFriendChat(chat.user, !item.isPinned, context, {},
                                            mutableStateOf(item.isPinned), mutableStateOf(item.isMuted))
                                    } else if (group != null) {
                                        pinGroupAction(group.groupChat.id, !item.isPinned, context, {},
                                            mutableStateOf(item.isPinned), mutableStateOf(group.groupChat.name),
                                            mutableStateOf(group.groupChat.memberCount), mutableStateOf(item.isMuted))
                                    }
                                }
                            },
                            onToggleMute = {
                                runAction {
                                    val chat = item.chat
                                    val group = item.group
                                    if (chat != null) {
                                        // As with pinning, the state holders passed here are
                                        // throwaway copies seeded from the row's current values.
                                        // The visible mute state comes from the reload afterwards.
                                        muteChat(chat.user, !item.isMuted, context, mutableStateOf(chat.id),
                                            mutableStateOf(item.isMuted), mutableStateOf(item.isPinned))
                                    } else if (group != null) {
                                        setGroupMuteAction(group.groupChat.id, !item.isMuted, context,
                                            mutableStateOf(item.isMuted), mutableStateOf(group.groupChat.name),
                                            mutableStateOf(group.groupChat.memberCount), mutableStateOf(item.isPinned))
                                    }
                                }
                            },
                            onDelete = {
                                runAction {
                                    val chat = item.chat
                                    val group = item.group
                                    // Single chats go through the server first. Group
                                    // conversations are cleared locally only; see the two delete
                                    // functions at the end.
                                    if (chat != null) deleteHomeChat(chat, context, localRepo)
                                    else if (group != null) deleteHomeGroupConversation(group, context, localRepo)
                                }
                            }
                        )
                        // The 76dp start inset equals 16dp row padding plus the 48dp avatar plus
                        // the 12dp spacer, so the divider begins under the name column.
                        HorizontalDivider(modifier = Modifier.padding(start = 76.dp), color = Color(0xFFEDEDED))
                    }
                }
            }
        }
    }
}

/** 顶栏：标题（带未读数）和「+」菜单 */
@Composable
private fun HomeTopBar(
    totalUnread: Int,
    showMenu: MutableState<Boolean>,
    onAddFriend: () -> Unit,
    onCreateGroup: () -> Unit,
    onSearchNearby: () -> Unit
) {
    // Density is needed to turn the dp popup offset into the pixel IntOffset that Popup takes.
    val density = LocalDensity.current
    Surface(modifier = Modifier.fillMaxWidth(), color = Color(0xFFEDEDED)) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
        ) {
            // Shows the title with the count only when the unmuted total is above zero.
            Text(
                text = if (totalUnread > 0) "消息($totalUnread)" else "消息",
                modifier = Modifier.align(Alignment.Center),
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF111111)
            )
            // The button toggles the shared flag. Popup's onDismissRequest and HomeScreenMenu also
            // receive that flag, so either side can close the menu.
            IconButton(
                onClick = { showMenu.value = !showMenu.value },
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 4.dp)
            ) {
                Icon(
                    painter = painterResource(R.drawable.ic_add),
                    contentDescription = "更多",
                    modifier = Modifier.size(22.dp),
                    tint = Color(0xFF111111)
                )
            }
            if (showMenu.value) {
                // Relative to the top-right of the 52dp bar, the offset moves the popup 8dp left
                // and 48dp down, so it opens just under the add button.
                val offset = with(density) { IntOffset(-8.dp.roundToPx(), 48.dp.roundToPx()) }
                Popup(
                    alignment = Alignment.TopEnd,
                    offset = offset,
                    onDismissRequest = { showMenu.value = false }
                ) {
                    HomeScreenMenu(
                        onAddFriend = onAddFriend,
                        onCreateGroup = onCreateGroup,
                        onSearchNearby = onSearchNearby,
                        showMenu = showMenu
                    )
                }
            }
        }
    }
}

/** 一个会话行：头像（未读角标）、名称、时间、最后一条消息；长按弹出操作菜单 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun HomeConversationItem(
    item: HomeConversation,
    onClick: () -> Unit,
    onTogglePin: () -> Unit,
    onToggleMute: () -> Unit,
    onDelete: () -> Unit
) {
    var showActions by remember { mutableStateOf(false) }
    val chat = item.chat
    val group = item.group
    // Single-chat names already carry the friend remark from toChat. A group falls back from its
    // remark to its name and then to the fixed "群聊" label, so a group with both blank still shows
    // a label.
    val name = when {
        chat != null -> chat.user.name
        // For example, remark "" with name "Team" gives "Team", and remark "R" gives "R" whatever
        // the name is.
        group != null -> group.groupChat.remark.ifEmpty { group.groupChat.name }.ifEmpty { "群聊" }
        else -> ""
    }
    val preview = when {
        chat != null -> MessageFormat.formatPreview(chat.lastMessage)
        // The group flag is passed only here, so group and single-chat previews can be formatted
        // differently.
        group != null -> MessageFormat.formatPreview(group.lastMessage, isGroup = true)
        else -> ""
    }
    Box {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (item.isPinned) Color(0xFFF3F3F3) else Color.White)
                .combinedClickable(onClick = onClick, onLongClick = { showActions = true })
                .padding(horizontal = 16.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box {
                if (chat != null) {
                    NetworkAvatar(avatarUrl = chat.user.avatar, name = chat.user.name, size = 48)
                } else if (group != null) {
                    GroupAvatarView(
                        memberAvatars = group.memberAvatars,
                        memberNames = group.memberNames,
                        groupName = name,
                        size = 48
                    )
                }
                // No badge is drawn when the unread count is zero or less.
                if (item.unreadCount > 0) {
                    // 免打扰的会话只显示小红点，不显示数字
                    if (item.isMuted) {
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .offset(x = 3.dp, y = (-3).dp)
                                .size(10.dp)
                                .background(Color(0xFFFA5151), CircleShape)
                        )
                    } else {
                        // The numbered badge sits 6dp outside the avatar corner. The plain dot
                        // above uses only 3dp, because it is smaller.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .offset(x = 6.dp, y = (-6).dp)
                                .background(Color(0xFFFA5151), CircleShape)
                                .padding(horizontal = 5.dp, vertical = 1.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = if (item.unreadCount > 99) "99+" else item.unreadCount.toString(),
                                color = Color.White,
                                fontSize = 11.sp
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = name,
                        modifier = Modifier.weight(1f),
                        fontSize = 16.sp,
                        color = Color(0xFF111111),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text(
                        text = TimeFormat.formatConversationTime(item.lastTime),
                        fontSize = 12.sp,
                        color = Color(0xFFB2B2B2)
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = preview,
                    fontSize = 14.sp,
                    color = Color(0xFF999999),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        // The menu is anchored to the row's Box. Each item closes the menu before running its
        // action, so it is already gone while the action's suspend work is in progress.
        DropdownMenu(expanded = showActions, onDismissRequest = { showActions = false }) {
            DropdownMenuItem(
                text = { Text(if (item.isPinned) "取消置顶" else "置顶聊天") },
                onClick = {
                    showActions = false
                    onTogglePin()
                }
            )
            DropdownMenuItem(
                text = { Text(if (item.isMuted) "取消免打扰" else "消息免打扰") },
                onClick = {
                    showActions = false
                    onToggleMute()
                }
            )
            DropdownMenuItem(
                text = { Text("删除聊天") },
                onClick = {
                    showActions = false
                    onDelete()
                }
            )
        }
    }
}

/** 单聊与群聊混排：置顶在前，没有消息的排在后面，其余按最后消息时间倒序 */
private fun buildHomeConversations(
    chats: List<Chat>,
    groups: List<GroupChatConversation>,
    pinnedChatIds: Set<String>,
    mutedChatIds: Set<String>
): List<HomeConversation> {
    // Pin and mute for single chats come from the id sets, because Chat itself carries neither.
    val chatItems = chats.map {
        HomeConversation(
            key = "chat_${it.id}",
            chat = it,
            group = null,
            isPinned = it.id in pinnedChatIds,
            isMuted = it.id in mutedChatIds,
            lastTime = it.timestamp,
            unreadCount = it.unreadCount
        )
    }
    // Group items copy pin and mute straight from the conversation object.
    val groupItems = groups.map {
        HomeConversation(
            key = "group_${it.groupChat.id}",
            chat = null,
            group = it,
            isPinned = it.isPinned,
            isMuted = it.isMuted,
            lastTime = it.lastTime,
            unreadCount = it.unreadCount
        )
    }
    // distinctBy keeps the first item for each key, so a chat id that appears twice shows once.
    // The sort works as follows. First, pinned items come first, because descending puts true
    // before false. Next, items with an empty lastTime go after those that have one, because false
    // sorts before true. Finally, lastTime strings are compared lexicographically in descending
    // order. So a pinned conversation with no messages still ranks above every unpinned one.
    return (chatItems + groupItems)
        .distinctBy { it.key }
        .sortedWith(
            compareByDescending<HomeConversation> { it.isPinned }
                .thenBy { it.lastTime.isEmpty() }
                .thenByDescending { it.lastTime }
        )
}

/** 本地会话 -> 单聊；有好友备注时显示备注 */
private fun LocalChat.toChat(friend: LocalFriend?): Chat = Chat(
    id = chatId,
    user = User(
        id = targetId,
        name = friend?.remark?.ifEmpty { null } ?: targetName.ifEmpty { friend?.name ?: "" },
        avatar = targetAvatar.ifEmpty { friend?.avatar ?: "" },
        status = friend?.status ?: "",
        phone = friend?.phone ?: ""
    ),
    lastMessage = lastMessage,
    timestamp = lastTime,
    unreadCount = unreadCount
)

/** 本地群会话 -> 群聊会话；成员头像、名称以逗号分隔保存 */
private fun LocalGroupChat.toConversation(): GroupChatConversation = GroupChatConversation(
    groupChat = GroupChat(
        id = groupId,
        name = groupName,
        ownerId = "",
        memberCount = memberCount,
        remark = remark
    ),
    lastMessage = lastMessage,
    lastTime = lastTime,
    unreadCount = unreadCount,
    isPinned = isPinned,
    isMuted = isMuted,
    memberAvatars = memberAvatars.split(",").filter { it.isNotBlank() },
    memberNames = memberNames.split(",").filter { it.isNotBlank() }
)

/** 从本地库读取会话，写入主机状态和该用户的缓存 */
private suspend fun reloadHomeConversations(
    localRepo: LocalMessageRepository,
    userId: String,
    chatList: MutableState<List<Chat>>,
    groupConvoList: MutableState<List<GroupChatConversation>>,
    mutedChatIds: MutableState<Set<String>>,
    pinnedChatIds: MutableState<Set<String>>
) {
    try {
        // Friends are indexed by id so that each chat can look up its target with targetId in
        // constant time.
        val friends = loadAllLocalFriends(localRepo).associateBy { it.id }
        val localChats = loadAllLocalChats(localRepo)
        val localGroups = localRepo.getAllLocalGroupChats()
        val chats = localChats.map { it.toChat(friends[it.targetId]) }
        val groups = localGroups.map { it.toConversation() }
        // The pin and mute sets are derived from the same localChats snapshot as the chat list, so
        // the flags and rows always come from one read.
        pinnedChatIds.value = localChats.filter { it.isPinned }.map { it.chatId }.toSet()
        mutedChatIds.value = localChats.filter { it.isMuted }.map { it.chatId }.toSet()
        chatList.value = chats
        groupConvoList.value = groups
        // The snapshot saved here is what the remember(userId) block shows first the next time
        // this user's screen opens.
        HomeConversationCache.save(userId, chats, groups)
    } catch (e: CancellationException) {
        // CancellationException is an Exception subclass. It is rethrown so that a restarted
        // effect or a cancelled refresh loop actually stops instead of being logged as a failure.
        throw e
    } catch (e: Exception) {
        // On any other failure the previous lists and sets stay as they were.
        Log.e(TAG, "读取本地会话失败", e)
    }
}

/**
 * 把服务器的单聊、群聊会话列表合并进本地库：补齐缺少的会话；服务器的最后一条消息更新时更新本地
 * （清空聊天记录之前的不算）；单聊的未读数与免打扰以服务器为准。请求失败时保留本地数据。
 */
private suspend fun mergeServerConversations(localRepo: LocalMessageRepository) {
    try {
        // A non-success result is skipped silently, and the group phase still runs. An exception
        // thrown anywhere in this try skips everything after it, including the group phase.
        val chatsResult = UserRepository.listChats()
        if (chatsResult is Result.Success) {
            chatsResult.data.filter { it.id.isNotEmpty() }.forEach { dto ->
                val local = localRepo.chatDao.getChatById(dto.id)
                val baseline = localRepo.getBaselineTime(dto.id)
                // newer is true when the chat has no baseline time or the server time is greater
                // as a string. When the server's last message is no later than the baseline, it is
                // treated as cleared history.
                val newer = baseline == null || dto.last_time > baseline
                if (local == null) {
                    // A chat missing locally is inserted with the server's unread count and mute
                    // flag. Its last message and time are blanked when not newer. For example, if
                    // baseline text exceeds last_time text, the row is inserted with empty
                    // lastMessage and lastTime.
                    localRepo.ensureChatExists(
                        LocalChat(
                            chatId = dto.id,
                            targetId = dto.target_id,
                            targetName = dto.target_name,
                            targetAvatar = dto.target_avatar,
                            lastMessage = if (newer) dto.last_message else "",
                            lastTime = if (newer) dto.last_time else "",
                            unreadCount = dto.unread_count,
                            isMuted = dto.is_muted
                        )
                    )
                } else {
                    // The last message is replaced only when it passes the baseline check and is
                    // also later than the stored local time, so an older server copy never
                    // overwrites a newer local one.
                    if (newer && dto.last_time > local.lastTime) {
                        localRepo.updateChatLastMessage(dto.id, dto.last_message, dto.last_time, 0)
                    }
                    // Unread count and mute are overwritten with the server values whenever they
                    // differ, so the server wins for both.
                    if (local.unreadCount != dto.unread_count) localRepo.syncUnreadCount(dto.id, dto.unread_count)
                    if (local.isMuted != dto.is_muted) localRepo.updateChatMute(dto.id, dto.is_muted)
                    if (dto.target_name.isNotEmpty() &&
                        (dto.target_name != local.targetName || dto.target_avatar != local.targetAvatar)) {
                        // The update is keyed by target id, so every local chat row with that
                        // target gets the new name and avatar. An empty server name never triggers
                        // it.
                        localRepo.chatDao.updateChatTargetInfoByTargetId(dto.target_id, dto.target_name, dto.target_avatar)
                    }
                }
            }
        }
        val groupsResult = UserRepository.listGroups()
        if (groupsResult is Result.Success) {
            // 已退出或已解散的群不再出现在服务器列表中，本地会话一并移除
            val serverGroupIds = groupsResult.data.map { it.id }.toSet()
            // Removal runs only after a successful response. A failed request therefore never
            // wipes local groups; they are kept until a successful list leaves them out.
            localRepo.getAllLocalGroups().filter { it.groupId !in serverGroupIds }.forEach { localRepo.deleteGroupChat(it.groupId) }
            groupsResult.data.filter { it.id.isNotEmpty() }.forEach { g ->
                val local = localRepo.groupChatDao.getGroupChatById(g.id)
                val baseline = localRepo.getBaselineTime(g.id)
                if (local == null) {
                    // A new group row takes the server's name, last message, time, remark and
                    // member count. A null remark is stored as an empty string.
                    localRepo.ensureGroupChatExists(
                        LocalGroupChat(groupId = g.id, groupName = g.name, lastMessage = g.last_message, lastTime = g.last_time,
                            remark = g.remark ?: "", memberCount = g.member_count)
                    )
                } else {
                    // Name, member count and remark of an existing group are rewritten on every
                    // merge, even when unchanged.
                    localRepo.updateGroupChatInfo(g.id, g.name, g.member_count, g.remark ?: "")
                    // The last-message update follows the same two-step rule as single chats: it
                    // must pass the baseline and be later than the stored local time.
                    if ((baseline == null || g.last_time > baseline) && g.last_time > local.lastTime) {
                        localRepo.updateGroupChatLastMessage(g.id, g.last_message, g.last_time, 0)
                    }
                }
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that cancelling the refresh loop mid-merge stops it rather than logging it.
        throw e
    } catch (e: Exception) {
        Log.e(TAG, "合并服务器会话失败", e)
    }
}

/** 删除单聊会话：服务器删除成功后清空本地消息并从列表隐藏（对方发来新消息时重新出现） */
private suspend fun deleteHomeChat(chat: Chat, context: Context, localRepo: LocalMessageRepository) {
    // The server call gates everything. On an error, the message is shown and local data is left
    // untouched.
    when (val result = UserRepository.deleteChat(chat.id)) {
        is Result.Error -> {
            Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
            return
        }
        is Result.Success -> Unit
    }
    // After the server succeeds, local messages are deleted, the chat row is hidden and the
    // in-memory flow is cleared, and only then is the Toast shown. runAction launches on the main
    // dispatcher, so the Toasts here run on the main thread.
    localRepo.deleteMessagesByChatId(chat.id)
    localRepo.chatDao.hideChat(chat.id)
    MessagePollingService.clearChatMessageFlow(chat.id)
    Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
}

/** 删除群会话：只清空本地消息并从列表隐藏，不退出群聊（有新消息时重新出现） */
private suspend fun deleteHomeGroupConversation(group: GroupChatConversation, context: Context, localRepo: LocalMessageRepository) {
    // No server call is made, so this cannot fail on the network. Group membership is not changed.
    val groupId = group.groupChat.id
    localRepo.deleteGroupMessagesByGroupId(groupId)
    localRepo.groupChatDao.hideGroupChat(groupId)
    MessagePollingService.clearChatMessageFlow(groupId)
    Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
}
