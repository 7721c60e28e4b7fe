/*
 * Shows the current user's posts as a paged list with a content preview, images, audit status and
 * counters. The user can delete a post after confirming, and the deleted id is reported back
 * through onPostDeleted. Paging works as in the comments screen: a page-1 load first, then a
 * snapshotFlow on the last visible index that fetches the next page near the end. That fetch is
 * guarded by isLoading, isLoadingMore and hasMore and deduplicated by post id. PostPageTitleBar,
 * the white back-and-title bar, is used here and by MyCommentsScreen.
 */
package com.renrorix.chatapp.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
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
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.PostDTO
import com.renrorix.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.launch

/**
 * 我的帖子：当前用户发布的帖子（分页），可进入详情或删除。
 * 删除成功后回调 onPostDeleted（由调用方刷新社区列表）。
 */
@Composable
fun MyPostsScreen(
    onBack: () -> Unit,
    onPostClick: (String) -> Unit,
    onPostDeleted: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Only ever replaced by a new list, through paging appends or delete filtering, never changed
    // in place.
    var posts by remember { mutableStateOf<List<PostDTO>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var isLoadingMore by remember { mutableStateOf(false) }
    // Advanced only after a page succeeds, so a failed page number is retried on a later scroll
    // rather than skipped.
    var currentPage by remember { mutableStateOf(1) }
    var hasMore by remember { mutableStateOf(true) }
    var pendingDelete by remember { mutableStateOf<PostDTO?>(null) }
    val pageSize = 20

    LaunchedEffect(Unit) {
        when (val r = UserRepository.listMyPosts(1, pageSize)) {
            is Result.Success -> {
                posts = r.data.list
                // Fewer than pageSize items means the server has no more pages; a full first page
                // of 20 keeps hasMore true.
                hasMore = r.data.list.size >= pageSize
            }
            is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
        }
        // Set false on both outcomes; after an error the list stays empty and the empty-state text
        // replaces the spinner.
        isLoading = false
    }

    LaunchedEffect(listState) {
        // A null index means no items are laid out yet, which holds until the LazyColumn exists
        // after a non-empty first load.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect { last ->
                if (last != null && posts.isNotEmpty() && last >= posts.size - 3 && !isLoading && !isLoadingMore && hasMore) {
                    isLoadingMore = true
                    val r = UserRepository.listMyPosts(currentPage + 1, pageSize)
                    if (r is Result.Success) {
                        currentPage += 1
                        val known = posts.map { it.id }.toSet()
                        // Ids already in the list are filtered out because the LazyColumn below
                        // keys items by id and cannot take duplicates.
                        posts = posts + r.data.list.filter { it.id !in known }
                        hasMore = r.data.list.size >= pageSize
                    }
                    // Reset regardless of outcome so a failed request does not block later
                    // attempts.
                    isLoadingMore = false
                }
            }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        PostPageTitleBar("我的帖子", onBack)
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center).size(28.dp),
                    color = Color(0xFF07C160),
                    strokeWidth = 2.dp
                )
            } else if (posts.isEmpty()) {
                Text("还没有发布过帖子", color = Color(0xFF999999), fontSize = 15.sp, modifier = Modifier.align(Alignment.Center))
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                    items(posts, key = { it.id }) { post ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                                .clickable { onPostClick(post.id) },
                            colors = CardDefaults.cardColors(containerColor = Color.White)
                        ) {
                            Column(modifier = Modifier.padding(14.dp)) {
                                // Blank text is skipped along with its spacer, so an image-only
                                // post starts with the grid.
                                if (post.content.isNotBlank()) {
                                    Text(post.content, color = Color(0xFF333333), fontSize = 15.sp, maxLines = 4, overflow = TextOverflow.Ellipsis)
                                    Spacer(Modifier.height(8.dp))
                                }
                                if (post.images.isNotEmpty()) {
                                    // At most the first nine images are shown, and tapping any
                                    // image opens the post.
                                    PostImageGrid(images = post.images.take(9), onImageClick = { onPostClick(post.id) })
                                    Spacer(Modifier.height(8.dp))
                                }
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        TimeFormat.formatConversationTime(post.publish_time),
                                        color = Color(0xFF999999),
                                        fontSize = 12.sp
                                    )
                                    // Only "pending" and "rejected" get a label; any other status
                                    // shows none.
                                    if (post.audit_status == "pending") {
                                        Text("  审核中", color = Color(0xFFFB8C00), fontSize = 12.sp)
                                    } else if (post.audit_status == "rejected") {
                                        Text("  未通过", color = Color(0xFFE53935), fontSize = 12.sp)
                                    }
                                    // weight(1f) gives the counters the leftover width, so the
                                    // delete button stays at the row's end.
                                    Text(
                                        "  赞 ${post.likes} · 评论 ${post.comments} · 分享 ${post.shares}",
                                        color = Color(0xFF999999),
                                        fontSize = 12.sp,
                                        modifier = Modifier.weight(1f)
                                    )
                                    TextButton(onClick = { pendingDelete = post }) {
                                        Text("删除", color = Color(0xFFE53935), fontSize = 13.sp)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The local copy gives a non-null value for the dialog and for the coroutine, which still
    // holds it after pendingDelete is cleared.
    val target = pendingDelete
    if (target != null) {
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("删除帖子") },
            text = { Text("确定删除这条帖子吗？删除后不可恢复。") },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    scope.launch {
                        // The dialog is closed first, then the request runs in the composition's
                        // coroutine scope. The post is removed from the list only on success; on
                        // failure the list is kept and the error is shown as a toast.
                        when (val r = UserRepository.deletePost(target.id)) {
                            is Result.Success -> {
                                posts = posts.filter { it.id != target.id }
                                onPostDeleted(target.id)
                                Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show()
                            }
                            is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                }) { Text("删除", color = Color(0xFFE53935)) }
            },
            dismissButton = {
                TextButton(onClick = { pendingDelete = null }) { Text("取消", color = Color(0xFF666666)) }
            }
        )
    }
}

/** 白底标题栏：返回图标 + 居中标题 */
@Composable
internal fun PostPageTitleBar(title: String, onBack: () -> Unit) {
    // A white surface with 2dp shadow elevation holding a Box of fixed 52dp height.
    Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 2.dp) {
        Box(modifier = Modifier.fillMaxWidth().height(52.dp)) {
            // The back icon is aligned to the start and the title to the centre of the same Box,
            // so the title stays centred whatever the icon's width.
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
                title,
                modifier = Modifier.align(Alignment.Center),
                fontSize = 17.sp,
                fontWeight = FontWeight.Medium,
                color = Color(0xFF111111)
            )
        }
    }
}
