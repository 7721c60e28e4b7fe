/*
 * Shows the community post feed with paging. The first page loads on entry and whenever refreshKey
 * changes, and more pages load as the user scrolls near the end of the list. Post and paging state
 * live in MutableState holders shared with the top-level loadMorePosts, which appends a
 * deduplicated page and advances the page counter. A like is sent to the server, and the state it
 * returns is reported through onLikeChanged. The override maps are handed to the item content for
 * display. The list's keys and content are built from one captured copy of posts.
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.MutableState
import com.renrorix.chatapp.App
import kotlinx.coroutines.CoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.PostDTO
import kotlinx.coroutines.launch

/**
 * 社区（发现）页：所有用户的帖子，新的在前，滚动到底部时分页加载。
 * 评论数、点赞、分享数以调用方传入的覆盖值为准（详情页里的改动不需重新加载即可显示）；
 * refreshKey 变化时（如发布成功后）从第一页重新加载。
 */
@Composable
fun DiscoverScreen(
    onPostClick: (String) -> Unit,
    onMyPostsClick: () -> Unit,
    onMyCommentsClick: () -> Unit,
    onPublishPostClick: () -> Unit,
    onComplaintPostClick: (String) -> Unit,
    postCommentOverrides: Map<String, Int>,
    postLikeOverrides: Map<String, Pair<Boolean, Int>>,
    postShareOverrides: Map<String, Int>,
    refreshKey: Long,
    onLikeChanged: (String, Boolean, Int) -> Unit = { _, _, _ -> }
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    // Kept as a MutableState object, not only a delegate, so the top-level loadMorePosts can write
    // to it. The loading-more, page and hasMore holders follow the same pattern.
    val postsState = remember { mutableStateOf<List<PostDTO>>(emptyList()) }
    var posts by postsState
    var isLoading by remember { mutableStateOf(true) }
    val isLoadingMoreState = remember { mutableStateOf(false) }
    val isLoadingMore by isLoadingMoreState
    val currentPageState = remember { mutableStateOf(1) }
    var currentPage by currentPageState
    val hasMoreState = remember { mutableStateOf(true) }
    var hasMore by hasMoreState
    // A page shorter than this marks the end of the feed.
    val pageSize = 20

    // 第一页（进入页面及 refreshKey 变化时）
    LaunchedEffect(refreshKey) {
        // Posts already shown stay visible while reloading, since the spinner appears only when
        // the list is empty. On error, the posts, page and hasMore keep their old values.
        isLoading = true
        when (val r = UserRepository.listPosts(1, pageSize)) {
            is Result.Success -> {
                posts = r.data.list
                currentPage = 1
                // A full page, e.g. 20 of 20, assumes more may remain, while 13 marks the feed as
                // finished.
                hasMore = r.data.list.size >= pageSize
            }
            is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
        }
        isLoading = false
    }

    fun loadMorePosts() {
        // Skips paging during a first-page load, while a page is already loading, or once the end
        // was reached.
        if (isLoading || isLoadingMore || !hasMore) return
        // Calls the top-level function of the same name, and the longer argument list selects that
        // overload.
        loadMorePosts(scope, isLoadingMoreState, hasMoreState, pageSize, currentPageState, postsState)
    }

    // 滚动到倒数第三条以内时加载下一页
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the index of the last visible item changes. With 20 posts,
        // a load starts once index 17 or higher is visible. posts is read when each value arrives,
        // so it reflects the latest list.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect { last ->
                if (last != null && posts.isNotEmpty() && last >= posts.size - 3) loadMorePosts()
            }
    }

    val onLikePost: (String) -> Unit = { postId ->
        scope.launch {
            // Passes up the like state and count that the server returned, not a value toggled
            // locally.
            when (val r = UserRepository.likePost(postId)) {
                is Result.Success -> onLikeChanged(postId, r.data.is_liked, r.data.likes)
                is Result.Error -> Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF5F5F5))
    ) {
        // 顶部栏：我的帖子、我的评论、发布
        Surface(modifier = Modifier.fillMaxWidth(), color = Color.White, shadowElevation = 2.dp) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("社区", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = Color(0xFF111111))
                Spacer(Modifier.weight(1f))
                Text(
                    "我的帖子",
                    color = Color(0xFF07C160),
                    fontSize = 14.sp,
                    modifier = Modifier
                        .clickable { onMyPostsClick() }
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                )
                Text(
                    "我的评论",
                    color = Color(0xFF07C160),
                    fontSize = 14.sp,
                    modifier = Modifier
                        .clickable { onMyCommentsClick() }
                        .padding(horizontal = 8.dp, vertical = 4.dp)
                )
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = "发布",
                    tint = Color(0xFF07C160),
                    modifier = Modifier
                        .padding(start = 4.dp)
                        .size(28.dp)
                        .clickable { onPublishPostClick() }
                )
            }
        }

        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // A reload with posts already shown keeps the old list instead of showing the spinner.
            if (isLoading && posts.isEmpty()) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center).size(28.dp),
                    color = Color(0xFF07C160),
                    strokeWidth = 2.dp
                )
            } else if (posts.isEmpty()) {
                Text("暂无帖子", color = Color(0xFF999999), fontSize = 15.sp, modifier = Modifier.align(Alignment.Center))
            } else {
                // 列表内容与 key 用同一份快照：posts 在加载下一页后变长时，两者不会错位
                val shown = posts
                val keyOf = PostItemKey({ it.id }, shown)
                val item = PostItemContent(
                    shown, postCommentOverrides, postLikeOverrides, postShareOverrides,
                    onPostClick, onComplaintPostClick, onLikePost
                )
                LazyColumn(modifier = Modifier.fillMaxSize(), state = listState) {
                    items(
                        count = shown.size,
                        key = { keyOf(it)!! },
                        contentType = PostItemContentType(NullContentType(), shown)
                    ) { i -> item(this, i) }
                    // The footer is a spinner while a page loads, or the end marker once hasMore
                    // is false. While more pages remain and nothing is loading, there is no
                    // footer.
                    if (isLoadingMore) {
                        item {
                            Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color(0xFF07C160), strokeWidth = 2.dp)
                            }
                        }
                    } else if (!hasMore) {
                        item {
                            Text(
                                "没有更多了",
                                color = Color(0xFFBBBBBB),
                                fontSize = 12.sp,
                                modifier = Modifier.fillMaxWidth().padding(12.dp),
                                textAlign = TextAlign.Center
                            )
                        }
                    }
                }
            }
        }
    }
}

/** 加载下一页帖子（按 id 去重：两次加载之间有新帖时，后一页会重复前一页末尾的帖子） */
internal fun loadMorePosts(
    scope: CoroutineScope,
    loadingMore: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    pageSize: Int,
    currentPage: MutableState<Int>,
    posts: MutableState<List<PostDTO>>
) {
    scope.launch {
        loadingMore.value = true
        // Asks for the page after the current one, e.g. page 3 when two pages are loaded. On error
        // the counter does not move, so the next trigger asks for the same page again.
        when (val r = UserRepository.listPosts(currentPage.value + 1, pageSize)) {
            is Result.Success -> {
                currentPage.value += 1
                // For example, if page 2 returns 20 posts and the first 2 are already shown, only
                // 18 are appended.
                val known = posts.value.map { it.id }.toSet()
                posts.value = posts.value + r.data.list.filter { it.id !in known }
                // Uses the raw page size before filtering, so a full page made only of duplicates
                // still counts as having more.
                hasMore.value = r.data.list.size >= pageSize
            }
            is Result.Error -> Toast.makeText(App.instance, r.message, Toast.LENGTH_SHORT).show()
        }
        // Cleared after success or error, so paging can be triggered again.
        loadingMore.value = false
    }
}
