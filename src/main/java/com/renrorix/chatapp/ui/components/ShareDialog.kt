/*
 * Shows a full-screen picker for sending a post to at most nine friends or groups, together with
 * the row composable each entry is drawn with. On first composition it loads friends and groups
 * from the local repository, merges the server group list into local storage, then builds a recent
 * list from local chats and groups ranked pinned-first and then by last time. A non-blank search
 * switches the list to friend and group matches, recomputed on every recomposition from the loaded
 * lists. Selection lives in one list of targets identified by type plus id; that list, the sending
 * flag and the member-dialog flag are handed to the footer, and the member dialog is drawn
 * whenever its flag is true.
 */
package com.renrorix.chatapp.ui.components

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.entity.LocalFriend
import com.renrorix.chatapp.data.local.entity.LocalGroupChat

/**
 * The caller supplies the coroutine scope, which is passed on to the footer; onDismiss is given to
 * both the header and the footer.
 */
@Composable
fun ShareDialog(
    postId: String,
    postContent: String,
    postAuthorAvatar: String,
    scope: kotlinx.coroutines.CoroutineScope,
    onDismiss: () -> Unit,
    onShareSuccess: () -> Unit
) {
    val context = LocalContext.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val allFriends = remember { mutableStateOf<List<LocalFriend>>(emptyList()) }
    val allGroups = remember { mutableStateOf<List<LocalGroupChat>>(emptyList()) }
    val recentTargets = remember { mutableStateOf<List<PostShareTarget>>(emptyList()) }
    val searchQuery = remember { mutableStateOf("") }
    // Starts true so the spinner shows from the first frame until the load effect finishes.
    val isLoading = remember { mutableStateOf(true) }
    val isSending = remember { mutableStateOf(false) }
    val showMemberDialog = remember { mutableStateOf(false) }
    // Targets are compared by id and type together, so a friend and a group with the same id count
    // as two entries.
    val selectedTargets = remember { mutableStateOf<List<PostShareTarget>>(emptyList()) }

    // Keyed on Unit, so the load runs once each time the dialog enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        isLoading.value = true
        val localRepo = LocalMessageRepository.getInstance(context)
        allFriends.value = localRepo.getAllLocalFriends()
        allGroups.value = localRepo.getAllLocalGroupChats()

        // 同步最新的群列表
        when (val result = com.renrorix.chatapp.network.UserRepository.listAllGroups()) {
            is com.renrorix.chatapp.network.Result.Success -> {
                // A null server remark is stored as an empty string, so the ifEmpty fallbacks
                // below show the group name instead.
                result.data.forEach { group ->
                    localRepo.ensureGroupChatExists(
                        LocalGroupChat(
                            groupId = group.id,
                            groupName = group.name,
                            lastMessage = group.last_message,
                            lastTime = group.last_time,
                            remark = group.remark ?: "",
                            memberCount = group.member_count
                        )
                    )
                }
                // Re-read after the merge so newly created groups also appear; on any non-Success
                // result the earlier local list stays as it is.
                allGroups.value = localRepo.getAllLocalGroupChats()
            }
            else -> {}
        }

        // Friend targets come only from local chats whose targetId matches a friend id; chats with
        // no matching friend are dropped by mapNotNull.
        val allChats = localRepo.getAllLocalChats()
        val friendMap = allFriends.value.associateBy { it.id }
        // distinctBy keeps the first chat per friend, so the order returned by getAllLocalChats
        // decides which lastTime and pin flag survive.
        val friendTargets = allChats.mapNotNull { chat ->
            val friend = friendMap[chat.targetId] ?: return@mapNotNull null
            PostShareTarget(
                id = friend.id,
                type = PostShareTargetType.FRIEND,
                name = friend.remark.ifEmpty { friend.name },
                avatar = friend.avatar,
                lastTime = chat.lastTime,
                isPinned = chat.isPinned
            )
        }.distinctBy { it.id }

        // Every stored group becomes a target even without a chat. The avatar is left empty
        // because group rows draw from member avatars and names, and blank pieces are removed,
        // e.g. "a,,b" gives [a, b] and "" gives an empty list.
        val groupTargets = allGroups.value.map { group ->
            PostShareTarget(
                id = group.groupId,
                type = PostShareTargetType.GROUP,
                name = group.remark.ifEmpty { group.groupName },
                avatar = "",
                lastTime = group.lastTime,
                memberCount = group.memberCount,
                isPinned = group.isPinned,
                memberAvatars = group.memberAvatars.split(",").filter { it.isNotBlank() },
                memberNames = group.memberNames.split(",").filter { it.isNotBlank() }
            )
        }
        // Pinned targets come first, then newer lastTime; for example, a pinned group with time
        // 100 sorts above an unpinned friend with time 500. The type_id dedupe matches the list
        // key.
        recentTargets.value = (friendTargets + groupTargets).sortedWith(compareByDescending<PostShareTarget> { it.isPinned }.thenByDescending { it.lastTime }).distinctBy { "${it.type}_${it.id}" }
        isLoading.value = false
    }

    // Only plain spaces are stripped, so "ab c" searches for "abc", and a query made only of
    // spaces is treated as no search.
    val query = searchQuery.value.replace(" ", "")
    val searching = query.isNotBlank()
    val filteredFriends = if (searching) {
        // Name and remark match case-insensitively; phone and id use case-sensitive substring
        // matching. Search targets carry no time or pin flag, so they stay in repository order.
        allFriends.value.filter { friend -> friend.name.contains(query, ignoreCase = true) || friend.remark.contains(query, ignoreCase = true) || friend.phone.contains(query) || friend.id.contains(query) }
            .map { PostShareTarget(id = it.id, type = PostShareTargetType.FRIEND, name = it.remark.ifEmpty { it.name }, avatar = it.avatar) }
    } else emptyList()

    val filteredGroups = if (searching) {
        allGroups.value.filter { group -> group.groupName.contains(query, ignoreCase = true) || group.remark.contains(query, ignoreCase = true) || group.groupId.contains(query) }
            .map { PostShareTarget(
                id = it.groupId, 
                type = PostShareTargetType.GROUP, 
                name = it.remark.ifEmpty { it.groupName }, 
                avatar = "",
                memberCount = it.memberCount,
                memberAvatars = it.memberAvatars.split(",").filter { m -> m.isNotBlank() },
                memberNames = it.memberNames.split(",").filter { m -> m.isNotBlank() }
            ) }
    } else emptyList()

    // Results are friends first, then groups, deduplicated with the same key the LazyColumn uses,
    // since its item keys must be unique.
    val targetsToShow = if (searching) (filteredFriends + filteredGroups).distinctBy { "${it.type}_${it.id}" } else recentTargets.value
    val selectedCount = selectedTargets.value.size

    // Removing is always allowed; adding is refused once nine are already selected. With nine
    // chosen, tapping a tenth only shows the toast, while tapping one of the nine unselects it.
    fun toggleSelection(target: PostShareTarget) {
        val current = selectedTargets.value
        // 已选中则取消选中
        if (current.any { it.id == target.id && it.type == target.type }) {
            selectedTargets.value = current.filterNot { it.id == target.id && it.type == target.type }
        } else {
            if (current.size >= 9) {
                Toast.makeText(context, "单次最多分享9个好友/群", Toast.LENGTH_SHORT).show()
                return
            }
            selectedTargets.value = current + target
        }
    }
    fun isSelected(target: PostShareTarget) = selectedTargets.value.any { it.id == target.id && it.type == target.type }

    Surface(modifier = Modifier.fillMaxSize(), color = Color.White) {
        Column(modifier = Modifier.fillMaxSize()) {
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                ShareDialogHeader(onDismiss = onDismiss)
            }
            Spacer(modifier = Modifier.height(12.dp))
            Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp), shape = RoundedCornerShape(8.dp), color = Color(0xFFF5F5F5)) { SearchBar(searchQuery) }
            Spacer(modifier = Modifier.height(8.dp))
            // The recent-contacts caption appears only outside search and when there is something
            // to list.
            if (!searching && targetsToShow.isNotEmpty()) {
                Text(text = "最近联系好友/群", modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), color = Color(0xFF999999), fontSize = 13.sp)
            }
            val interactionSource = androidx.compose.runtime.remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
            // Takes the height left between the search bar and the footer; tapping its empty area
            // hides the keyboard without a ripple because indication is null.
            Box(modifier = Modifier.weight(1f).clickable(interactionSource = interactionSource, indication = null) { keyboardController?.hide() }, contentAlignment = Alignment.TopStart) {
                // The loading check comes first, so neither empty message can flash before the
                // load effect finishes.
                if (isLoading.value) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(32.dp), color = Color(0xFF07C160)) }
                } else if (targetsToShow.isEmpty()) {
                    // The empty message tells apart an empty recent list from a search with no
                    // matches.
                    Box(modifier = Modifier.fillMaxWidth().padding(40.dp), contentAlignment = Alignment.Center) { Text(text = if (!searching) "暂无最近联系人" else "未找到相关结果", color = Color(0xFF999999), fontSize = 14.sp) }
                } else {
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        // Keys combine type and id so a friend and a group with equal ids do not
                        // clash.
                        items(items = targetsToShow, key = { "${it.type}_${it.id}" }) { target ->
                            PostShareContactItem(
                                name = target.name,
                                avatar = target.avatar,
                                isGroup = target.type == PostShareTargetType.GROUP,
                                memberCount = target.memberCount,
                                memberAvatars = target.memberAvatars,
                                memberNames = target.memberNames,
                                isChecked = isSelected(target),
                                onClick = {
                                    keyboardController?.hide()
                                    toggleSelection(target)
                                }
                            )
                        }
                    }
                }
            }
            Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
                ShareDialogFooter(
                    selectedCount = selectedCount, 
                    selectedTargets = selectedTargets, 
                    isSending = isSending, 
                    scope = scope, 
                    postId = postId, 
                    postContent = postContent, 
                    postAuthorAvatar = postAuthorAvatar, 
                    onShareSuccess = onShareSuccess, 
                    context = context, 
                    onDismiss = onDismiss, 
                    showMemberDialog = showMemberDialog
                )
            }
        }
    }
    // Drawn outside the main Surface and shown only while the flag is true; dismissing resets the
    // flag so it can be raised again.
    if (showMemberDialog.value) { MemberRequiredDialog(onDismiss = { showMemberDialog.value = false }) }
}

/**
 * Draws one selectable row; group rows show a composite member avatar and, when known, a member
 * count.
 */
@Composable
fun PostShareContactItem(
    name: String, 
    avatar: String, 
    isGroup: Boolean = false, 
    memberCount: Int = 0, 
    memberAvatars: List<String> = emptyList(), 
    memberNames: List<String> = emptyList(), 
    isChecked: Boolean = false, 
    onClick: () -> Unit
) {
    Column(modifier = Modifier) {
        // clickable comes after padding, so the 16dp side strips are not part of the tap target.
        Row(modifier = Modifier.fillMaxWidth().height(60.dp).padding(horizontal = 16.dp).clickable { onClick() }, verticalAlignment = Alignment.CenterVertically) {
            // A null onCheckedChange makes the checkbox display-only; taps are handled by the
            // row's clickable.
            Checkbox(checked = isChecked, onCheckedChange = null, colors = CheckboxDefaults.colors(checkedColor = Color(0xFF07C160), uncheckedColor = Color(0xFFCCCCCC)))
            Spacer(modifier = Modifier.padding(start = 8.dp))
            if (isGroup) { GroupAvatarView(memberAvatars = memberAvatars, memberNames = memberNames, groupName = name, size = 44) } else { NetworkAvatar(avatarUrl = avatar, name = name, size = 44) }
            Column(modifier = Modifier.weight(1f).padding(start = 12.dp)) {
                // weight with fill = false lets a long name shrink and ellipsize without pushing
                // the trailing count out of the row.
                Row(verticalAlignment = Alignment.CenterVertically) { Text(text = name, modifier = Modifier.weight(1f, fill = false), color = Color.Black, fontSize = 16.sp, overflow = TextOverflow.Ellipsis, maxLines = 1) }
            }
            // A count of zero, the default for friends and for groups with an unknown size, shows
            // no label.
            if (isGroup && memberCount > 0) { Text(text = "(${memberCount}人)", modifier = Modifier.padding(start = 8.dp), color = Color(0xFF999999), fontSize = 13.sp) }
        }
        HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp), thickness = 0.5.dp, color = Color(0xFFF0F0F0))
    }
}
