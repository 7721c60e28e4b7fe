/*
 * Shows a single post's detail screen. It loads the post and the first page of its comments from
 * UserRepository, then appends more pages as the list nears its end. Like, share and comment
 * counts live in local state, and the screen passes setter lambdas to child composables and
 * reports changes through the on… callbacks. A nested scroll connection measures how far the list
 * is pulled down at the top and sets a flag on release, which a LaunchedEffect turns into a full
 * reload. The share dialog and the full-screen image dialog are drawn over the screen whenever
 * their state is set.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.PostCommentDTO
import com.renrorix.chatapp.network.dto.PostDetailDTO
import com.renrorix.chatapp.ui.components.ShareDialog
import kotlinx.coroutines.launch

/**
 * Every callback defaults to a no-op, so callers only pass the events they handle; the screen
 * loads everything itself from postId.
 */
@Composable
fun PostDetailScreen(
    postId: String,
    onBack: () -> Unit,
    onCommentChanged: (String, Int) -> Unit = { _, _ -> },
    onLikeChanged: (String, Boolean, Int) -> Unit = { _, _, _ -> },
    onShare: (String, Int) -> Unit = { _, _ -> },
    onUserClick: (String) -> Unit = {},
    onComplaintPost: (String) -> Unit = {},
    onComplaintComment: (String) -> Unit = {},
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // Null while the first load runs or after it fails; together with isLoading it decides between
    // the spinner and the "not found" text. A failed reload keeps the previously loaded post.
    var post by remember { mutableStateOf<PostDetailDTO?>(null) }
    var comments by remember { mutableStateOf<List<PostCommentDTO>>(emptyList()) }
    // Copied from the loaded post so that likes and shares can change locally without refetching;
    // every successful refreshData overwrites them again.
    var isLiked by remember { mutableStateOf(false) }
    var likeCount by remember { mutableStateOf(0) }
    var shareCount by remember { mutableStateOf(0) }
    var commentCount by remember { mutableStateOf(0) }
    var isLoading by remember { mutableStateOf(true) }
    var isLoadingMore by remember { mutableStateOf(false) }
    // 1-based number of the last comment page requested; loadMoreComments raises it before the
    // request and lowers it again if the request fails.
    var currentPage by remember { mutableStateOf(1) }
    // Becomes false only when a page comes back empty; refreshData sets it back to true.
    var hasMore by remember { mutableStateOf(true) }
    var commentText by remember { mutableStateOf("") }
    var showShareDialog by remember { mutableStateOf(false) }
    var fullScreenImage by remember { mutableStateOf<String?>(null) }
    val coroutineScope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current
    val focusRequester = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // Page size sent with every comment request, for both the first page and later pages.
    val commentsPerPage = 20
    
    // 下拉刷新相关变量
    var refreshOffset by remember { mutableStateOf(0f) }
    var isRefreshing by remember { mutableStateOf(false) }
    // Pull distance in scroll pixels needed to trigger a refresh; the pull offset is capped at 1.5
    // times this, i.e. 300.
    val refreshThreshold = 200f
    
    // 三点菜单相关变量（帖子）
    var showPostMoreMenu by remember { mutableStateOf(false) }

    // 评论相关 UI 的开关
    val showCommentFeature = true
    
    // 监听滚动，自动隐藏键盘和下拉刷新
    val nestedScrollConnection = remember {
        object : NestedScrollConnection {
            /**
             * Receives the scroll delta the list could not use. At the very top of the list,
             * leftover downward delta counts as pull distance and is reported as fully consumed,
             * so no outer scroller also reacts to it.
             */
            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                // 当滚动消耗为负时，表示用户在向下滚动内容，手指向上滑
                if (consumed.y < -1f) {
                    keyboardController?.hide()
                }
                
                // 检测下拉刷新（available.y > 0 表示用户向下拉）
                if (available.y > 0 && listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset == 0) {
                    // Example: pulls of 180 and then 170 pixels add up to 350, which is capped to
                    // 300.
                    refreshOffset = (refreshOffset + available.y).coerceAtMost(refreshThreshold * 1.5f)
                    return Offset(0f, available.y)
                }
                return Offset.Zero
            }
            
            /**
             * Runs once the gesture and any fling end; the pull offset is always cleared, whether
             * or not a refresh was triggered.
             */
            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                // 松手时检查是否需要刷新
                if (refreshOffset >= refreshThreshold) {
                    // Only sets the flag; the LaunchedEffect keyed on isRefreshing does the
                    // reload.
                    isRefreshing = true
                }
                refreshOffset = 0f
                return available
            }
        }
    }

    /**
     * 刷新帖子详情和评论列表
     */
    fun refreshData() {
        // Each call starts a new coroutine and does not cancel an earlier one. Paging is reset
        // before the requests, so a loadMoreComments still in flight sees currentPage changed and
        // drops its page.
        coroutineScope.launch {
            isLoading = true
            currentPage = 1
            hasMore = true
            
            // 获取帖子详情
            val postResult = UserRepository.getPostDetail(postId)
            // On failure post keeps its old value; on the very first load it stays null, which
            // shows the "not found" text.
            if (postResult is Result.Success) {
                post = postResult.data
                isLiked = postResult.data.is_liked
                likeCount = postResult.data.likes
                shareCount = postResult.data.shares
                commentCount = postResult.data.comments
            }
            
            // 获取评论列表
            val commentsResult = UserRepository.listPostComments(postId, 1, commentsPerPage)
            if (commentsResult is Result.Success) {
                comments = commentsResult.data
            } else {
                comments = emptyList()
            }
            
            isLoading = false
        }
    }

    /**
     * 分页加载更多评论
     */
    fun loadMoreComments() {
        // Guards against overlapping page loads and against loading once the end has been reached.
        if (!isLoadingMore && hasMore) {
            coroutineScope.launch {
                isLoadingMore = true
                // The page number is captured after the increment. Example: currentPage 1 becomes
                // 2 and page 2 is requested; if that request fails, currentPage goes back to 1 and
                // the next load asks for page 2 again.
                currentPage = currentPage + 1
                val page = currentPage
                val commentsResult = UserRepository.listPostComments(postId, page, commentsPerPage)
                if (currentPage != page) {
                    // A refresh restarted paging while this page was in flight, so its results
                    // are dropped.
                } else if (commentsResult is Result.Success) {
                    // Only an empty page ends paging; a page shorter than commentsPerPage still
                    // leaves hasMore true, so one more request follows.
                    if (commentsResult.data.isEmpty()) {
                        hasMore = false
                    } else {
                        // Appends without checking for duplicates.
                        comments = comments + commentsResult.data
                    }
                } else {
                    // A failed page is asked for again by the next load.
                    currentPage = page - 1
                }
                isLoadingMore = false
            }
        }
    }
    
    // 监听刷新状态变化，触发数据刷新
    LaunchedEffect(isRefreshing) {
        // The flag is cleared first so that the next release can set it to true again, which
        // changes the effect's key and restarts it.
        if (isRefreshing) {
            isRefreshing = false
            refreshData()
        }
    }
    
    // 当 postId 变化时，加载帖子详情和评论
    LaunchedEffect(postId) {
        refreshData()
    }
    
    // 监听滚动，实现无限滚动加载更多评论
    LaunchedEffect(listState) {
        // snapshotFlow emits only when the index of the last visible item changes, so the
        // collector runs on scroll progress and not on every frame.
        snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
            .collect { lastVisibleItem ->
                val totalItems = (if (isLoading) 1 else 0) + 1 + (if (comments.isEmpty()) 1 else comments.size) + (if (isLoadingMore) 1 else 0)
                // The index is null when no items are laid out, for example before the first
                // layout.
                if (lastVisibleItem != null && lastVisibleItem >= totalItems - 2 && !isLoadingMore && hasMore) {
                    loadMoreComments()
                }
            }
    }
    
    // A dedicated interaction source and a null indication let taps on the background hide the
    // keyboard and clear focus without showing a ripple.
    Surface(
        modifier = modifier
            .fillMaxSize()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                // 点击背景隐藏键盘
                keyboardController?.hide()
                focusManager.clearFocus()
            },
        color = Color(0xFFF5F5F5)
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // 顶部栏
            Surface(
                modifier = Modifier.fillMaxWidth(),
                color = Color.White,
                shadowElevation = 4.dp
            ) {
                // The post menu's visibility state is kept here and handed to the top bar together
                // with its setter.
                PostDetailTopBar(onBack, showPostMoreMenu, { showPostMoreMenu = it }, onComplaintPost, postId)
            }

            // 帖子详情
            if (post == null && !isLoading) {
                // 帖子不存在
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(32.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Reached only after loading has finished with no post, i.e. when the first
                    // detail request failed.
                    Text(
                        text = "帖子不存在",
                        color = Color(0xFF999999),
                        fontSize = 16.sp
                    )
                }
            } else {
            // 帖子内容、评论列表与下拉刷新指示器
            Box(
                modifier = Modifier
                    .weight(1f)
                    .nestedScroll(nestedScrollConnection),
                contentAlignment = Alignment.TopStart
            ) {
                // Item layout: a single loading item while loading; otherwise the post, the
                // comments header, then either the empty placeholder or the comments and an
                // optional trailing spinner.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState
                ) {
                    // 加载状态
                    if (isLoading) {
                        item {
                            PostDetailLoadingItem()
                        }
                    } else if (post != null) {
                        // 帖子详情项
                        item {
                            // post!! relies on the enclosing post != null branch. The setter
                            // lambdas let likes, shares and comment edits made inside the item
                            // update this screen's state.
                            PostDetailItem(post!!, onUserClick, { fullScreenImage = it }, showCommentFeature, coroutineScope, postId, onLikeChanged, { isLiked = it }, { likeCount = it }, focusRequester, { comments = it }, { showShareDialog = it }, { shareCount = it }, isLiked, likeCount)
                        }

                        // 评论标题（仅在评论功能开启时显示）
                        if (showCommentFeature) {
                            item {
                                PostDetailCommentsHeader()
                            }

                            // 评论列表
                            if (comments.isEmpty()) {
                                item {
                                    PostDetailEmptyComments()
                                }
                            } else {
                                items(comments) { comment ->
                                    CommentItem(
                                        comment = comment,
                                        onUserClick = onUserClick,
                                        onComplaint = { onComplaintComment(comment.id) }
                                    )
                                }

                                // 加载更多指示器
                                if (isLoadingMore) {
                                    // The trailing spinner appears only when at least one comment
                                    // is already shown.
                                    item {
                                        PostDetailLoadingMore()
                                    }
                                }
                            }
                        }
                    }
                }

                // 下拉刷新指示器（悬浮在顶部）
                if (isLoading || refreshOffset > 0) {
                    // The same fixed-size spinner covers the initial load, reloads and an active
                    // pull; it does not grow with the pull distance.
                    Box(
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = 8.dp)
                            .size(28.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp),
                            color = Color(0xFF07C160),
                            strokeWidth = 2.dp
                        )
                    }
                }

            }

            // 评论输入框吸底（仅在评论功能开启时显示）
            if (showCommentFeature) {
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    color = Color.White,
                    shadowElevation = 8.dp
                ) {
                    // Receives the current comment list and count with their setters, so a newly
                    // posted comment updates this screen's list and counter.
                    PostDetailCommentInput(focusRequester, commentText, coroutineScope, postId, keyboardController, focusManager, onCommentChanged, context, comments, { commentText = it }, { comments = it }, commentCount, { commentCount = it })
                }
            }
            }
        }
    }
    
    // 分享弹窗
    if (showShareDialog && post != null) {
        // Only opens while a post is loaded, because it reads the post's content and avatar.
        ShareDialog(
            postId = postId,
            postContent = post!!.content,
            postAuthorAvatar = post!!.user_avatar,
            scope = coroutineScope,
            onDismiss = { showShareDialog = false },
            onShareSuccess = {
                coroutineScope.launch {
                    // The new count is computed before the request, and both branches apply it, so
                    // the share count rises by one whether or not sharePost succeeds.
                    val currentShares = shareCount + 1
                    val result = UserRepository.sharePost(postId)
                    if (result is Result.Success) {
                        // The server records the share and returns no total, so the local count
                        // goes up by one here as well.
                        shareCount = currentShares
                        onShare(postId, currentShares)
                    } else {
                        // API失败，保持客户端增量值
                        shareCount = currentShares
                        onShare(postId, currentShares)
                    }
                }
            }
        )
    }

    // Copied into a local val so it can be smart-cast to non-null; the delegated state property
    // cannot be smart-cast.
    val selectedImageUrl = fullScreenImage
    if (selectedImageUrl != null) {
        // usePlatformDefaultWidth = false lets the dialog span the full screen width instead of
        // the platform's default dialog width.
        Dialog(
            onDismissRequest = { fullScreenImage = null },
            properties = DialogProperties(
                usePlatformDefaultWidth = false
            )
        ) {
            // A tap anywhere on the black backdrop or the image closes the viewer, the same as the
            // close button.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black)
                    .clickable { fullScreenImage = null },
                contentAlignment = Alignment.Center
            ) {
                AsyncImage(
                    model = selectedImageUrl,
                    contentDescription = "全屏图片",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )

                // 关闭按钮
                Surface(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(16.dp)
                        .size(36.dp)
                        .clickable { fullScreenImage = null },
                    shape = CircleShape,
                    color = Color(0x73000000)
                ) {
                    PostDetailCloseIcon()
                }
            }
        }
    }
}

/**
 * Draws one comment as a white card; onComplaint is already bound to this comment's id by the list
 * in PostDetailScreen.
 */
@Composable
fun CommentItem(
    comment: PostCommentDTO, 
    onUserClick: (String) -> Unit = {}, 
    onComplaint: () -> Unit = {}
) {
    // Keyed on comment.id so the flag starts over when the same list slot shows a different
    // comment, since the list items carry no keys.
    var showCommentMenu by remember(comment.id) { mutableStateOf(false) }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        colors = CardDefaults.cardColors(
            containerColor = Color.White
        )
    ) {
        CommentItemContent(comment, onUserClick, { showCommentMenu = false }, onComplaint)
    }
}
