/*
 * Shows the current user's comments as a list loaded page by page from UserRepository, with a
 * delete on each item behind a confirmation dialog. One effect loads page 1 and clears the initial
 * loading flag. A second effect watches the last visible list index and fetches the next page when
 * the user nears the end. Both effects and the delete coroutine read and replace the same
 * remembered comments list. The hasMore, isLoading and isLoadingMore flags keep page requests from
 * overlapping or running past the last page.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.PostCommentDTO
import com.renrorix.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.launch

/**
 * 我的评论：当前用户发表的评论（分页），点击进入所属帖子，可删除。
 * 删除成功后以所属帖子 ID 回调 onCommentDeleted（由调用方更新该帖的评论数）。
 */
@Composable
fun MyCommentsScreen(
    onBack: () -> Unit,
    onPostClick: (String) -> Unit,
    onCommentDeleted: (String) -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Always replaced with a new list rather than changed in place; assigning it is what triggers
    // recomposition.
    var comments by remember { mutableStateOf<List<PostCommentDTO>>(emptyList()) }
    var isLoading by remember { mutableStateOf(true) }
    var isLoadingMore by remember { mutableStateOf(false) }
    // Last page number successfully loaded; it advances only when a page request succeeds, so a
    // failed page is requested again on a later scroll.
    var currentPage by remember { mutableStateOf(1) }
    var hasMore by remember { mutableStateOf(true) }
    var pendingDelete by remember { mutableStateOf<PostCommentDTO?>(null) }
    // A page shorter than this size marks the end; for example, a second page of 12 items sets
    // hasMore to false and stops further requests.
    val pageSize = 20

    LaunchedEffect(Unit) {
        when (val r = UserRepository.listMyComments(1, pageSize)) {
            is Result.Success -> {
                comments = r.data.list
                hasMore = r.data.list.size >= pageSize
            }
            is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
        }
        // Cleared after success or failure, so an error leaves an empty list and the empty-state
        // text instead of a spinner.
        isLoading = false
    }

    LaunchedEffect(listState) {
        // snapshotFlow emits when the last visible index changes. The collector handles one value
        // at a time, so the suspended page request finishes before the next index is checked.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect { last ->
                if (last != null && comments.isNotEmpty() && last >= comments.size - 3 && !isLoading && !isLoadingMore && hasMore) {
                    isLoadingMore = true
                    val r = UserRepository.listMyComments(currentPage + 1, pageSize)
                    if (r is Result.Success) {
                        currentPage += 1
                        // Drops items whose id is already listed, since the LazyColumn keys items
                        // by id and two items with the same key are not allowed.
                        val known = comments.map { it.id }.toSet()
                        comments = comments + r.data.list.filter { it.id !in known }
                        hasMore = r.data.list.size >= pageSize
                    }
                    // Reset even after a failed request so a later scroll can try again.
                    isLoadingMore = false
                }
            }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF5F5F5))) {
        PostPageTitleBar("我的评论", onBack)
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center).size(28.dp),
                    color = Color(0xFF07C160),
                    strokeWidth = 2.dp
                )
            } else if (comments.isEmpty()) {
                Text("还没有发表过评论", color = Color(0xFF999999), fontSize = 15.sp, modifier = Modifier.align(Alignment.Center))
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                    // Id keys let the list keep each remaining item's state and position when a
                    // deleted comment is removed.
                    items(comments, key = { it.id }) { comment ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 12.dp, vertical = 6.dp)
                                .clickable { onPostClick(comment.post_id) },
                            colors = CardDefaults.cardColors(containerColor = Color.White)
                        ) {
                            Column(modifier = Modifier.padding(14.dp)) {
                                Text(comment.content, color = Color(0xFF333333), fontSize = 15.sp)
                                Spacer(Modifier.height(8.dp))
                                // 所属帖子
                                Text(
                                    text = "原帖：" + comment.post_content.ifBlank { "[图片]" },
                                    color = Color(0xFF666666),
                                    fontSize = 13.sp,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(Color(0xFFF5F5F5), RoundedCornerShape(4.dp))
                                        .padding(8.dp)
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        TimeFormat.formatConversationTime(comment.create_time),
                                        color = Color(0xFF999999),
                                        fontSize = 12.sp,
                                        modifier = Modifier.weight(1f)
                                    )
                                    TextButton(onClick = { pendingDelete = comment }) {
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

    // Copied to a local so the smart cast to non-null holds inside the dialog's lambdas, and so
    // the coroutine keeps the chosen comment after pendingDelete is cleared.
    val target = pendingDelete
    if (target != null) {
        AlertDialog(
            onDismissRequest = { pendingDelete = null },
            title = { Text("删除评论") },
            text = { Text("确定删除这条评论吗？") },
            confirmButton = {
                TextButton(onClick = {
                    pendingDelete = null
                    scope.launch {
                        // The comment is removed locally only after the server confirms; on error
                        // the list is unchanged and the message is shown as a toast.
                        when (val r = UserRepository.deleteComment(target.id)) {
                            is Result.Success -> {
                                comments = comments.filter { it.id != target.id }
                                onCommentDeleted(target.post_id)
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
