/*
 * Builds the parts of a post detail page: a top bar with a complaint menu, the post body with
 * like, comment and share actions, comment headers and placeholders, one comment row, and a
 * comment box pinned to the bottom. Most state lives with the caller and arrives as plain values
 * plus setter callbacks, which these functions call once the server answers. Liking and commenting
 * call UserRepository in the caller's scope. Each is guarded by a local busy flag, and on success
 * it reports the new totals through onLikeChanged or onCommentChanged so a list page can match
 * them. The post body and the comment input share one focusRequester, which lets the comment
 * action focus the input.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.R
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.PostCommentDTO
import com.renrorix.chatapp.network.dto.PostDetailDTO
import com.renrorix.chatapp.ui.components.NetworkAvatar
import com.renrorix.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 帖子详情顶部栏：返回、标题、右侧“更多”菜单（投诉该帖子） */
@Composable
internal fun PostDetailTopBar(
    onBack: () -> Unit,
    showMenu: Boolean,
    setShowMenu: (Boolean) -> Unit,
    onComplaintPost: (String) -> Unit,
    postId: String
) {
    // This is a fixed 52dp bar. The back icon, title and menu anchor are aligned separately within
    // one Box, so the title is centred on the full width.
    Box(modifier = Modifier.fillMaxWidth().height(52.dp)) {
        Icon(
            painter = painterResource(R.drawable.ic_back),
            contentDescription = "返回",
            tint = Color(0xFF333333),
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 12.dp)
                .size(24.dp)
                .clickable { onBack() }
        )
        Text(
            "帖子详情",
            modifier = Modifier.align(Alignment.Center),
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium,
            color = Color(0xFF111111)
        )
        // The icon and the dropdown share their own Box, so the menu anchors to the icon rather
        // than to the whole bar.
        Box(modifier = Modifier.align(Alignment.CenterEnd).padding(end = 12.dp)) {
            Icon(
                imageVector = Icons.Filled.MoreVert,
                contentDescription = "更多",
                tint = Color(0xFF333333),
                modifier = Modifier
                    .size(24.dp)
                    .clickable { setShowMenu(true) }
            )
            // The caller owns the open state. This function only asks for changes through
            // setShowMenu.
            DropdownMenu(expanded = showMenu, onDismissRequest = { setShowMenu(false) }) {
                // The menu is closed before onComplaintPost runs, so it is already shut whatever
                // the callback goes on to show.
                DropdownMenuItem(
                    text = { Text("投诉") },
                    onClick = {
                        setShowMenu(false)
                        onComplaintPost(postId)
                    }
                )
            }
        }
    }
}

/** 首次加载时的占位 */
@Composable
internal fun PostDetailLoadingItem() {
    Box(modifier = Modifier.fillMaxWidth().padding(48.dp), contentAlignment = Alignment.Center) {
        Text("加载中...", color = Color(0xFF999999), fontSize = 14.sp)
    }
}

/**
 * 帖子正文：作者、正文、图片、位置，以及点赞 / 评论 / 分享。
 * 点赞以服务端返回的状态与总数为准，并通过 onLikeChanged 通知列表页。
 */
@Composable
internal fun PostDetailItem(
    post: PostDetailDTO,
    onUserClick: (String) -> Unit,
    onImageClick: (String) -> Unit,
    showCommentFeature: Boolean,
    scope: CoroutineScope,
    postId: String,
    onLikeChanged: (String, Boolean, Int) -> Unit,
    setIsLiked: (Boolean) -> Unit,
    setLikeCount: (Int) -> Unit,
    focusRequester: FocusRequester,
    setComments: (List<PostCommentDTO>) -> Unit,
    setShowShareDialog: (Boolean) -> Unit,
    setShareCount: (Int) -> Unit,
    isLiked: Boolean,
    likeCount: Int
) {
    val context = LocalContext.current
    // This is a local busy flag. While a like request is in flight, further taps are ignored, so
    // rapid taps send only one request.
    var liking by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .background(Color.White)
            .padding(16.dp)
    ) {
        // The whole author row, avatar and name together, opens that user by user_id.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.clickable { onUserClick(post.user_id) }
        ) {
            NetworkAvatar(avatarUrl = post.user_avatar, name = post.user_name, size = 44)
            Spacer(Modifier.width(10.dp))
            Column {
                Text(post.user_name, color = Color(0xFF333333), fontSize = 16.sp, fontWeight = FontWeight.Medium)
                Text(TimeFormat.formatConversationTime(post.publish_time), color = Color(0xFF999999), fontSize = 12.sp)
            }
        }
        // Content, images and location are each skipped together with their spacer when blank or
        // empty, so an image-only post leaves no gap for missing text.
        if (post.content.isNotBlank()) {
            Spacer(Modifier.height(12.dp))
            Text(post.content, color = Color(0xFF333333), fontSize = 16.sp, lineHeight = 24.sp)
        }
        if (post.images.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            PostImageGrid(images = post.images, onImageClick = onImageClick)
        }
        if (post.location.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(post.location, color = Color(0xFF576B95), fontSize = 13.sp)
        }
        Spacer(Modifier.height(12.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
            // The count replaces the label once it is above zero: 0 shows the word for like, while
            // 3 shows "3".
            PostDetailAction(
                icon = { Icon(if (isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder, if (isLiked) "取消点赞" else "点赞", Modifier.size(20.dp), if (isLiked) Color(0xFFE53935) else Color(0xFF999999)) },
                text = if (likeCount > 0) likeCount.toString() else "点赞",
                onClick = {
                    if (!liking) {
                        liking = true
                        // The heart is not flipped locally. The code waits for the response and
                        // applies the is_liked and likes it returns, so the same request serves to
                        // like and to unlike, and the total shown is the server's. On error the
                        // state is left as it was and the message is toasted.
                        scope.launch {
                            when (val r = UserRepository.likePost(postId)) {
                                is Result.Success -> {
                                    setIsLiked(r.data.is_liked)
                                    setLikeCount(r.data.likes)
                                    onLikeChanged(postId, r.data.is_liked, r.data.likes)
                                }
                                is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
                            }
                            // The flag is reset after either branch, so the action works again
                            // after a failure.
                            liking = false
                        }
                    }
                }
            )
            // With the comment feature off, this action is not drawn at all. When it is on, it
            // only moves focus to the input that holds the same focusRequester.
            if (showCommentFeature) {
                PostDetailAction(
                    icon = { Icon(Icons.Outlined.ChatBubbleOutline, "评论", Modifier.size(20.dp), Color(0xFF999999)) },
                    text = "评论",
                    onClick = { focusRequester.requestFocus() }
                )
            }
            PostDetailAction(
                icon = { Icon(Icons.Outlined.Share, "分享", Modifier.size(20.dp), Color(0xFF999999)) },
                text = "分享",
                onClick = { setShowShareDialog(true) }
            )
        }
    }
}

@Composable
private fun PostDetailAction(icon: @Composable () -> Unit, text: String, onClick: () -> Unit) {
    // The icon and label share one padded click target, which makes the touch area larger than the
    // icon.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clickable { onClick() }
            .padding(horizontal = 12.dp, vertical = 6.dp)
    ) {
        icon()
        Spacer(Modifier.width(4.dp))
        Text(text, color = Color(0xFF666666), fontSize = 14.sp)
    }
}

@Composable
internal fun PostDetailCommentsHeader() {
    Text(
        "评论",
        color = Color(0xFF333333),
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
    )
}

@Composable
internal fun PostDetailEmptyComments() {
    Box(modifier = Modifier.fillMaxWidth().padding(32.dp), contentAlignment = Alignment.Center) {
        Text("还没有评论，快来抢沙发吧", color = Color(0xFF999999), fontSize = 14.sp)
    }
}

@Composable
internal fun PostDetailLoadingMore() {
    Box(modifier = Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color(0xFF07C160), strokeWidth = 2.dp)
    }
}

/**
 * 吸底评论输入框。发送成功后新评论插到列表最前，评论数加一并通过 onCommentChanged 通知列表页。
 */
@Composable
internal fun PostDetailCommentInput(
    focusRequester: FocusRequester,
    commentText: String,
    scope: CoroutineScope,
    postId: String,
    keyboardController: SoftwareKeyboardController?,
    focusManager: FocusManager,
    onCommentChanged: (String, Int) -> Unit,
    context: Context,
    comments: List<PostCommentDTO>,
    setCommentText: (String) -> Unit,
    setComments: (List<PostCommentDTO>) -> Unit,
    commentCount: Int,
    setCommentCount: (Int) -> Unit
) {
    // This busy flag works with the button's enabled check to stop a second send while the first
    // request is still pending.
    var sending by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TextField(
            value = commentText,
            onValueChange = setCommentText,
            placeholder = { Text("说点什么...", color = Color(0xFFBBBBBB), fontSize = 14.sp) },
            maxLines = 4,
            shape = RoundedCornerShape(18.dp),
            modifier = Modifier
                .weight(1f)
                .focusRequester(focusRequester),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color(0xFFF2F2F2),
                unfocusedContainerColor = Color(0xFFF2F2F2),
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent
            )
        )
        Spacer(Modifier.width(8.dp))
        Button(
            onClick = {
                val text = commentText.trim()
                if (text.isNotEmpty() && !sending) {
                    sending = true
                    scope.launch {
                        when (val r = UserRepository.addComment(postId, text)) {
                            is Result.Success -> {
                                // The new comment goes in front of the comments list captured when
                                // the button was pressed, and the count is based on commentCount
                                // from that same moment. For example, with 5 comments both
                                // setCommentCount and onCommentChanged receive 6.
                                setComments(listOf(r.data) + comments)
                                setCommentText("")
                                setCommentCount(commentCount + 1)
                                onCommentChanged(postId, commentCount + 1)
                                // The keyboard is hidden and focus cleared only on success. On
                                // error the typed text stays in the field so it can be sent again.
                                keyboardController?.hide()
                                focusManager.clearFocus()
                            }
                            is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
                        }
                        sending = false
                    }
                }
            },
            enabled = commentText.isNotBlank() && !sending,
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF07C160))
        ) {
            Text("发送", color = Color.White, fontSize = 14.sp)
        }
    }
}

/** 全屏看图的关闭图标 */
@Composable
internal fun PostDetailCloseIcon() {
    // fillMaxSize plus padding makes the icon fill whatever box the caller gives it, minus 8dp on
    // each side.
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = "关闭",
        tint = Color.White,
        modifier = Modifier.fillMaxSize().padding(8.dp)
    )
}

/**
 * 一条评论：头像、昵称、内容、时间，右侧“更多”菜单（投诉该评论）。
 * 菜单的展开状态按评论 ID 保存在这里，closeMenu 在菜单关闭时一并调用。
 */
@Composable
internal fun CommentItemContent(
    comment: PostCommentDTO,
    onUserClick: (String) -> Unit,
    closeMenu: () -> Unit,
    onComplaint: () -> Unit
) {
    // The state is keyed on comment.id, so when a lazy list reuses this slot for another comment
    // the menu starts closed instead of carrying over.
    var menuOpen by remember(comment.id) { mutableStateOf(false) }
    Row(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.Top) {
        Box(modifier = Modifier.clickable { onUserClick(comment.user_id) }) {
            NetworkAvatar(avatarUrl = comment.user_avatar, name = comment.user_name, size = 36)
        }
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(comment.user_name, color = Color(0xFF576B95), fontSize = 14.sp, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(4.dp))
            Text(comment.content, color = Color(0xFF333333), fontSize = 15.sp)
            Spacer(Modifier.height(4.dp))
            Text(TimeFormat.formatConversationTime(comment.create_time), color = Color(0xFF999999), fontSize = 12.sp)
        }
        Box {
            Icon(
                imageVector = Icons.Filled.MoreVert,
                contentDescription = "更多",
                tint = Color(0xFFBBBBBB),
                modifier = Modifier
                    .size(20.dp)
                    .clickable { menuOpen = true }
            )
            // Both dismissal and picking the item call closeMenu, so the caller hears of every
            // close. In the complaint path, closeMenu runs before onComplaint.
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = {
                    menuOpen = false
                    closeMenu()
                }
            ) {
                DropdownMenuItem(
                    text = { Text("投诉") },
                    onClick = {
                        menuOpen = false
                        closeMenu()
                        onComplaint()
                    }
                )
            }
        }
    }
}
