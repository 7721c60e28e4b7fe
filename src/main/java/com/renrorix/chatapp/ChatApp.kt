/*
 * Builds the app's single navigation host in two stages. First, until privacy consent is stored,
 * it shows only a consent dialog that cannot be dismissed. After consent it remembers host-level
 * states (login flag, selected tab, unread counts, refresh keys, per-post override maps, chat and
 * group lists) and hands the state objects themselves to the destinations, so screens read and
 * write shared values. The login flag drives everything else: changing it reruns the login
 * effects, recreates the nav controller with a new start destination, and lets pending
 * notification intents from App be turned into routes.
 */
package com.renrorix.chatapp

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.material3.Surface
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import com.renrorix.chatapp.data.Chat
import com.renrorix.chatapp.data.GroupChatConversation
import com.renrorix.chatapp.data.currentUser
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository
import androidx.navigation.NavType
import androidx.navigation.navArgument
import kotlinx.coroutines.launch
import com.renrorix.chatapp.ui.screens.MyCommentsScreen
import com.renrorix.chatapp.ui.screens.MyPostsScreen
import com.renrorix.chatapp.ui.screens.PublishPostScreen
import com.renrorix.chatapp.push.PushTokenStore
import com.renrorix.chatapp.service.HeartbeatManager
import com.renrorix.chatapp.ui.components.NavItem
import com.renrorix.chatapp.ui.screens.HomeScreen

/** 底部导航栏显示的页面 */
private val tabRoutes = setOf(NavItem.Home.route, NavItem.Contacts.route, NavItem.Discover.route, NavItem.Profile.route)

/**
 * 应用导航主机：登录态切换、底部导航栏、各页面共享的状态。
 * 未登录：login / register / forgot_password / user_agreement / privacy_policy；已登录：四个标签页及其子页面。
 */
@Composable
fun ChatApp(app: App?) {
    // This is the composition's context. It is captured by the consent dialog, the expiry
    // listener, the push token report and several destinations.
    val context = LocalContext.current
    // 首次启动：同意隐私政策前只显示同意弹窗（不同意则退出应用）
    val privacyAgreed = remember { mutableStateOf(SessionManager.privacyAgreed) }
    // SessionManager.privacyAgreed is copied into remembered state only once, so onAgree has to
    // set both the stored flag and this state to leave the branch.
    if (!privacyAgreed.value) {
        // Both dismiss properties are off and onDismissRequest does nothing, so neither back nor
        // an outside tap closes the dialog.
        Dialog(onDismissRequest = {}, properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)) {
            Surface {
                PrivacyPolicyConsentDialogContent(onAgree = {
                    SessionManager.privacyAgreed = true
                    privacyAgreed.value = true
                }, context = context)
            }
        }
        // The early return means none of the states below is remembered before consent. They are
        // created on the first recomposition after onAgree flips the state.
        return
    }
    // 页面退出后仍需完成的工作（登录后切换用户、退出登录）在主机级作用域中运行
    val scope = rememberCoroutineScope()
    // Read once from SessionManager. Afterwards it changes only through writers handed this same
    // state object, such as the login, register and settings entries and the expiry listener.
    val isLoggedIn = remember { mutableStateOf(SessionManager.isLoggedIn()) }
    // These states are remembered outside the key block below, so switching login state keeps
    // their values, including the chat and group lists of the previous user.
    val pendingInviterId = remember { mutableStateOf("") }
    // Holds the route of the selected tab. Tab destinations set it when they enter composition,
    // and each change also refreshes the friend request badge.
    val currentTab = remember { mutableStateOf(NavItem.Home.route) }
    // Overwritten on every recomposition of the key block from the current back stack entry.
    val showBottomBar = remember { mutableStateOf(false) }
    val unreadFriendRequestCount = remember { mutableStateOf(0) }
    // Shared by the bottom bar and the profile content.
    val serviceChatUnreadCount = remember { mutableStateOf(0) }
    val homeScrollKey = remember { mutableStateOf(0) }
    // Counters that other destinations bump to ask the home list to reload.
    val homeRefreshKey = remember { mutableStateOf(0) }
    val profileRefreshKey = remember { mutableStateOf(0) }
    // A Long because writers store System.currentTimeMillis() rather than incrementing, so each
    // publish or delete yields a new value.
    val postRefreshKey = remember { mutableStateOf(0L) }
    // The override maps are keyed by post id and always replaced with a new map, never mutated, so
    // every write is seen as a state change. Like overrides pair the liked flag with the count.
    val postCommentOverrides = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val postLikeOverrides = remember { mutableStateOf<Map<String, Pair<Boolean, Int>>>(emptyMap()) }
    val postShareOverrides = remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
    val chatList = remember { mutableStateOf<List<Chat>>(emptyList()) }
    val groupConvoList = remember { mutableStateOf<List<GroupChatConversation>>(emptyList()) }
    val mutedChatIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // 免打扰的会话不计入角标
    val totalUnreadMessages = chatList.value.filter { it.id !in mutedChatIds.value }.sumOf { it.unreadCount } +
        groupConvoList.value.filter { !it.isMuted }.sumOf { it.unreadCount }

    // 好友申请未读数（底部「通讯录」角标）
    val refreshUnreadRequests: () -> Unit = {
        scope.launch {
            (UserRepository.listFriendRequests() as? Result.Success)?.data?.let { list ->
                unreadFriendRequestCount.value = list.count { !it.is_read && it.status == "pending" }
            }
        }
    }

    // 每次登录后重新挂上会话过期监听（各个退出路径都会把它置空）
    LaunchedEffect(isLoggedIn.value) {
        // Runs on the first composition and on every change of the flag. When the flag turns
        // false, nothing here runs.
        if (isLoggedIn.value) {
            // currentUser is overwritten only when a cached user exists.
            SessionManager.cachedUser?.let { currentUser.value = it }
            // The listener receives the isLoggedIn state object as well as the context.
            HeartbeatManager.getInstance(context).setLogoutListener(SessionExpiryListener(context, isLoggedIn))
            // 登录后即开始轮询，已打开的会话靠它收到新消息
            app?.startMessageService()
            // 登录前暂存的厂商推送 Token 在登录后补报
            PushTokenStore.reportSavedToken(context)
        }
    }
    // 登录后及每次切换标签时刷新好友申请角标
    LaunchedEffect(isLoggedIn.value, currentTab.value) { if (isLoggedIn.value) refreshUnreadRequests() }

    // 登录态变化时换一个新的导航控制器，回退栈从对应的起始页开始
    key(isLoggedIn.value) {
        val navController = rememberNavController()
        // Observing the entry as state recomposes this block on each navigation, which keeps
        // showBottomBar in step with the route.
        val backStackEntry by navController.currentBackStackEntryAsState()
        // The destination route is the registered pattern. On Home it is in tabRoutes, so the bar
        // shows; on chat_detail/{friendId} it is not, so the bar hides.
        showBottomBar.value = isLoggedIn.value && backStackEntry?.destination?.route in tabRoutes

        // 通知点击：跳到对应的聊天、群聊或新朋友页
        val pending = app?.pendingIntent?.collectAsState()?.value
        // Keyed on both values. An intent that arrives before login stays pending and is handled
        // once isLoggedIn is true and this block is rebuilt.
        LaunchedEffect(pending, isLoggedIn.value) {
            if (pending == null || !isLoggedIn.value) return@LaunchedEffect
            // Example: OPEN_PRIVATE_CHAT with friendId=42 gives chat_detail/42. A missing id or an
            // unknown action gives null, which returns early and leaves the pending intent in
            // place.
            val route = when (pending.action) {
                "OPEN_PRIVATE_CHAT" -> pending.extras["friendId"]?.let { "chat_detail/$it" }
                "OPEN_GROUP_CHAT" -> pending.extras["groupId"]?.let { "group_detail/$it" }
                "OPEN_NEW_FRIENDS" -> "new_friends"
                else -> null
            } ?: return@LaunchedEffect
            navController.navigate(route)
            // The intent is cleared only after navigating. Clearing sets pending to null, which
            // restarts this effect, and it then exits at the first check.
            app.updatePendingIntent(null, emptyMap())
        }

        // startDestination is fixed for the life of a controller, which is why the host is rebuilt
        // under key(isLoggedIn). The bottom bar gets state objects rather than values, so it sees
        // current values whenever it recomposes.
        Scaffold(
            bottomBar = ChatAppBottomBarContent(
                totalUnreadMessages, showBottomBar, currentTab, navController,
                unreadFriendRequestCount, serviceChatUnreadCount, homeScrollKey
            )
        ) { padding ->
            NavHost(
                navController = navController,
                startDestination = if (isLoggedIn.value) NavItem.Home.route else "login",
                modifier = Modifier.padding(padding)
            ) {
                // ── 未登录 ──
                composable("login", content = ChatAppLoginEntry(scope, context, isLoggedIn, navController))
                // Only the register entry receives app and pendingInviterId.
                composable("register", content = ChatAppRegisterEntry(app, scope, pendingInviterId, context, isLoggedIn, navController))
                composable("forgot_password", content = ChatAppForgotPasswordEntry(navController))
                composable("user_agreement", content = ChatAppUserAgreementEntry(navController))
                composable("privacy_policy", content = ChatAppPrivacyPolicyEntry(navController))

                // ── 已登录 ──
                composable(NavItem.Home.route) {
                    // The section headings only group routes: every route is registered in both
                    // login states, and only the start destination differs. Keyed on Unit, this
                    // sets the tab once each time Home enters composition.
                    LaunchedEffect(Unit) { chatAppShowHomeTab(currentTab) }
                    // Chat clicks navigate by the other user's id, and group clicks by the group
                    // id.
                    HomeScreen(
                        chatList = chatList, groupConvoList = groupConvoList, mutedChatIds = mutedChatIds,
                        homeRefreshKey = homeRefreshKey, homeScrollKey = homeScrollKey,
                        onChatClick = { chat -> navController.navigate("chat_detail/${chat.user.id}") },
                        onGroupClick = { convo -> navController.navigate("group_detail/${convo.groupChat.id}") },
                        onAddFriend = { navController.navigate("add_friend") },
                        onCreateGroup = { navController.navigate("create_group") },
                        onSearchNearby = { navController.navigate("nearby_people") }
                    )
                }
                composable(NavItem.Profile.route) { e ->
                    ChatAppProfileContent(currentTab, profileRefreshKey, navController, serviceChatUnreadCount, e)
                }
                // Of the settings-area routes here, only settings receives scope, context and
                // isLoggedIn, which lets it end the session.
                composable("settings") { e -> SettingsDestination(navController, scope, context, isLoggedIn)(this, e) }
                composable("profile_edit") { e -> ProfileEditDestination(navController)(this, e) }
                composable("edit_field/{fieldType}") { e -> EditFieldDestination(navController)(this, e) }
                composable("account_security") { e -> AccountSecurityDestination(navController)(this, e) }
                composable("privacy") { e -> PrivacySettingsDestination(navController)(this, e) }
                composable("notification") { e -> NotificationSettingsDestination(navController)(this, e) }
                composable("youth_mode") { e -> YouthModeDestination(navController)(this, e) }
                composable("storage") { e -> StorageDestination(navController)(this, e) }
                composable("about") { e -> AboutDestination(navController)(this, e) }
                composable("customer_service") { e -> CustomerServiceDestination(navController)(this, e) }
                composable("invite") { e -> with(InviteDestination(navController)) { invoke(e) } }

                // ── 单聊 ──
                composable("chat_detail/{friendId}") { e -> ChatDetailRouteContent(e, navController, context, chatList.value) }
                // messageIds is one comma-joined path segment and isGroup is the text true or
                // false, e.g. forward/a,b/true.
                composable("forward/{messageIds}/{isGroup}") { e -> ForwardDestination(navController)(this, e) }

                // ── 群聊 ──
                composable("group_list", content = GroupChatListRoute(navController))
                composable("create_group") { e -> CreateGroupDestination(navController, context, scope, homeRefreshKey)(this, e) }
                // group_detail/{groupId} is served by GroupDetailRoute (the message screen), while
                // group_info/{groupId} goes to GroupDetailDestination.
                composable("group_detail/{groupId}", content = GroupDetailRoute(navController, groupConvoList))
                composable("group_info/{groupId}") { e -> GroupDetailDestination(navController, context, scope, groupConvoList, homeRefreshKey).invoke(this, e) }
                composable("group_member_list/{groupId}") { e -> GroupMemberListRoute(navController)(this, e) }
                // memberIds is an optional query argument that defaults to empty, so
                // select_friend_for_invite/5 without a query also matches.
                composable(
                    "select_friend_for_invite/{groupId}?memberIds={memberIds}",
                    arguments = listOf(navArgument("memberIds") { type = NavType.StringType; defaultValue = "" })
                ) { e -> SelectFriendForInviteRoute(navController)(this, e) }
                composable("select_member_for_remove/{groupId}") { e -> SelectMemberForRemoveRoute(navController)(this, e) }
                composable("select_new_owner/{groupId}") { e -> SelectNewOwnerRoute(navController)(this, e) }
                // Omitted flags default to false, so group_manage/7 gives isOwner=false and
                // isVerifyJoin=false.
                composable(
                    "group_manage/{groupId}?isOwner={isOwner}&isVerifyJoin={isVerifyJoin}",
                    arguments = listOf(
                        navArgument("isOwner") { type = NavType.BoolType; defaultValue = false },
                        navArgument("isVerifyJoin") { type = NavType.BoolType; defaultValue = false }
                    )
                ) { e -> with(GroupManageDestination(navController)) { invoke(e) } }
                composable("add_group_admin/{groupId}") { e -> with(AddGroupAdminDestination(navController)) { invoke(e) } }
                composable("remove_group_admin/{groupId}") { e -> with(RemoveGroupAdminDestination(navController)) { invoke(e) } }
                composable("edit_group_announcement/{groupId}") { e -> GroupAnnouncementEditRoute(navController)(this, e) }
                composable("edit_group_remark/{groupId}") { e ->
                    ChatAppEditGroupRemarkRoute(navController, scope, groupConvoList, context, homeRefreshKey)(this, e)
                }
                // Both request-detail routes carry the request as a {json} path segment and are
                // handed refreshUnreadRequests.
                composable("group_invitation_detail/{json}") { e -> with(GroupInvitationDetailDestination(navController, refreshUnreadRequests)) { invoke(e) } }
                composable("group_join_request_detail/{json}") { e -> with(GroupJoinRequestDetailDestination(navController, refreshUnreadRequests)) { invoke(e) } }

                // ── 通讯录与好友 ──
                composable(NavItem.Contacts.route) { e -> ContactsDestination(this, e, currentTab, navController) }
                composable("add_friend") { e -> AddFriendDestination(navController).invoke(this, e) }
                composable("new_friends") { e -> with(NewFriendsDestination(refreshUnreadRequests, navController)) { invoke(e) } }
                composable("friend_request_detail/{json}") { e ->
                    FriendRequestDetailDestination(navController, refreshUnreadRequests, scope, context, homeRefreshKey).invoke(this, e)
                }
                // source defaults to empty, so friend_detail/9 with no query matches.
                // GroupDetailRoute omits the query when the source is empty.
                composable(
                    "friend_detail/{userId}?source={source}",
                    arguments = listOf(navArgument("userId") { type = NavType.StringType }, navArgument("source") { type = NavType.StringType; defaultValue = "" })
                ) { e -> FriendDetailDestination(navController, chatList, homeRefreshKey)(this, e) }
                composable("friend_edit/{userId}", content = FriendEditRoute(navController, chatList, homeRefreshKey))
                composable("blacklist") { e -> BlacklistDestination(navController)(this, e) }
                composable("friend_permissions") { e -> FriendPermissionsDestination(navController)(this, e) }
                composable("nearby_people") { e -> NearbyPeopleDestination(navController)(this, e) }

                // ── 社区 ──
                composable(NavItem.Discover.route) { e ->
                    DiscoverDestination(currentTab, postRefreshKey, postCommentOverrides, postLikeOverrides, postShareOverrides, navController)(this, e)
                }
                // Post detail shares the three override maps with Discover, so counts changed here
                // show on Discover without a reload.
                composable("post_detail/{postId}") { e -> PostDetailDestination(this, e, navController, postCommentOverrides, postLikeOverrides, postShareOverrides) }
                composable("publish_post") {
                    // The time stamp is written before popping, so Discover sees a new refresh key
                    // when it returns.
                    PublishPostScreen(onBack = { navController.popBackStack() }, onPublished = { postRefreshKey.value = System.currentTimeMillis(); navController.popBackStack() })
                }
                composable("my_posts") {
                    MyPostsScreen(onBack = { navController.popBackStack() }, onPostClick = { navController.navigate("post_detail/$it") }, onPostDeleted = { postRefreshKey.value = System.currentTimeMillis() })
                }
                composable("my_comments") {
                    // The override for pid is decremented only if one exists, and floored at zero:
                    // 3 becomes 2, and 0 stays 0. With no override, the map is unchanged and only
                    // the refresh key moves.
                    MyCommentsScreen(onBack = { navController.popBackStack() }, onPostClick = { navController.navigate("post_detail/$it") }, onCommentDeleted = { pid ->
                        postCommentOverrides.value[pid]?.let { n -> postCommentOverrides.value = postCommentOverrides.value + (pid to maxOf(0, n - 1)) }
                        postRefreshKey.value = System.currentTimeMillis()
                    })
                }
                // Both query arguments are nullable with a null default, so the plain complaint
                // route yields nulls.
                composable(
                    "complaint?type={type}&id={id}",
                    arguments = listOf(
                        navArgument("type") { type = NavType.StringType; nullable = true; defaultValue = null },
                        navArgument("id") { type = NavType.StringType; nullable = true; defaultValue = null }
                    )
                ) { e -> ComplaintDestination(navController)(this, e) }

                // ── 会员与支付 ──
                composable("membership") { e -> ChatAppMembershipRoute(navController)(this, e) }
                // Of the payment routes, only pay receives the host scope.
                composable("pay/{plan}") { e -> PayDestination(navController, scope)(this, e) }
                composable("payment_record") { e -> PaymentRecordRoute(navController)(this, e) }
                composable("pay_for_friend/{userId}/{plan}") { e -> PayForFriendDestination(navController)(this, e) }
                // agreement reuses the user agreement entry under a second route name.
                composable("agreement", content = ChatAppUserAgreementEntry(navController))
            }
        }
    }
}
