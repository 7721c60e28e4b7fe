/*
 * Lists the user's group chats, showing local data first and then the server's. One LaunchedEffect
 * reads the local groups and keeps them by id for avatar data. It fills the list from those
 * groups, then replaces the list with the listGroups result on success. The body chooses between a
 * spinner, a message and the lazy list from isLoading, groups and error, and a tapped row hands
 * its DTO to onGroupClick.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.entity.LocalGroupChat
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.GroupConversationDTO
import com.renrorix.chatapp.ui.components.GroupAvatarView

/**
 * 群聊列表：先显示本地群聊，再以服务端 listGroups 的结果刷新；点击进入群聊。
 */
@Composable
fun GroupChatListScreen(
    onBack: () -> Unit,
    onGroupClick: (GroupConversationDTO) -> Unit
) {
    val context = LocalContext.current
    val localRepo = remember { LocalMessageRepository.getInstance(context) }
    // Rows read member avatars and names from localGroups by group id, so a group known only to
    // the server gets GroupAvatarView with empty lists.
    var groups by remember { mutableStateOf<List<GroupConversationDTO>>(emptyList()) }
    var localGroups by remember { mutableStateOf<Map<String, LocalGroupChat>>(emptyMap()) }
    var isLoading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so it runs once each time the screen enters composition; leaving cancels it,
    // including a pending listGroups call.
    LaunchedEffect(Unit) {
        val local = localRepo.getAllLocalGroupChats()
        localGroups = local.associateBy { it.groupId }
        if (groups.isEmpty()) {
            // Local rows are built with an empty string as the third constructor argument, so this
            // first list carries only what the local entity holds until the server result arrives.
            groups = local.map {
                GroupConversationDTO(it.groupId, it.groupName, "", it.lastMessage, it.lastTime, it.remark, it.memberCount)
            }
        }
        // A success replaces the local list entirely, including groups stored only locally; an
        // error keeps the local rows and sets error only when there is nothing to show.
        when (val result = UserRepository.listGroups()) {
            is Result.Success -> {
                groups = result.data
                error = null
            }
            is Result.Error -> if (groups.isEmpty()) error = result.message
        }
        // Cleared on both outcomes, so the spinner branch ends even after a failure.
        isLoading = false
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFEDEDED))) {
        Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 4.dp) {
            Box(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_back),
                    contentDescription = "返回",
                    modifier = Modifier.size(24.dp).clickable { onBack() }.align(Alignment.CenterStart),
                    tint = Color.Unspecified
                )
                Text("群聊", fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.align(Alignment.Center))
            }
        }
        when {
            // The spinner shows only while loading with no rows; once local rows exist, they are
            // drawn during the server request.
            isLoading && groups.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
            // Reached when there is nothing to show: the server's error text if the request
            // failed, otherwise the empty placeholder.
            groups.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(error ?: "暂无群聊", color = Color(0xFF999999), fontSize = 14.sp)
            }
            else -> LazyColumn(modifier = Modifier.fillMaxSize().background(Color.White)) {
                // group.id is the item key, so ids must be unique within the list; LazyColumn
                // rejects duplicate keys.
                items(groups, key = { it.id }) { group ->
                    val local = localGroups[group.id]
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onGroupClick(group) }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        GroupAvatarView(
                            memberAvatars = local?.memberAvatars?.split(",")?.filter { it.isNotBlank() } ?: emptyList(),
                            memberNames = local?.memberNames?.split(",")?.filter { it.isNotBlank() } ?: emptyList(),
                            groupName = group.name,
                            size = 44
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "${group.remark?.ifEmpty { null } ?: group.name}(${group.member_count})",
                                fontSize = 16.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The preview line is left out entirely when last_message is empty, so
                            // the row is shorter.
                            if (group.last_message.isNotEmpty()) {
                                Text(
                                    text = group.last_message,
                                    fontSize = 13.sp,
                                    color = Color(0xFF999999),
                                    maxLines = 1,
                                    overflow = TextOverflow.Ellipsis
                                )
                            }
                        }
                    }
                    HorizontalDivider(color = Color(0xFFF0F0F0))
                }
            }
        }
    }
}
