package com.renrorix.chatapp.network

import com.renrorix.chatapp.network.dto.AddCommentReq
import com.renrorix.chatapp.network.dto.LikeResultDTO
import com.renrorix.chatapp.network.dto.MyCommentListResponse
import com.renrorix.chatapp.network.dto.PostCommentDTO
import com.renrorix.chatapp.network.dto.PostDetailDTO
import com.renrorix.chatapp.network.dto.PostListResponse

// ── 动态社交 ──

/** 获取动态列表（分页） */
internal suspend fun UserRepository.listPostsAction(page: Int, size: Int): Result<PostListResponse> =
    dataCall("获取动态失败") { api.listPosts(page, size) }

/** 获取我发布的动态（分页） */
internal suspend fun UserRepository.listMyPostsAction(page: Int, size: Int): Result<PostListResponse> =
    dataCall("获取动态失败") { api.listMyPosts(page, size) }

/** 获取动态详情 */
internal suspend fun UserRepository.getPostDetailAction(postId: String): Result<PostDetailDTO> =
    dataCall("获取动态详情失败") { api.getPostDetail(postId) }

/** 点赞/取消点赞 */
internal suspend fun UserRepository.likePostAction(postId: String): Result<LikeResultDTO> =
    dataCall("操作失败") { api.likePost(postId) }

/** 记录一次分享 */
internal suspend fun UserRepository.sharePostAction(postId: String): Result<Unit> =
    unitCall("分享失败") { api.sharePost(postId) }

/** 发表评论 */
internal suspend fun UserRepository.addCommentAction(postId: String, content: String): Result<PostCommentDTO> =
    dataCall("评论失败") { api.addComment(postId, AddCommentReq(content)) }

/** 获取动态评论（分页），只返回列表部分 */
internal suspend fun UserRepository.listPostCommentsAction(postId: String, page: Int, pageSize: Int): Result<List<PostCommentDTO>> =
    dataCall("获取评论失败", { api.listPostComments(postId, page, pageSize) }) { it.list }

/** 获取我的评论（分页） */
internal suspend fun UserRepository.listMyCommentsAction(page: Int, size: Int): Result<MyCommentListResponse> =
    dataCall("获取评论失败") { api.listMyComments(page, size) }

/** 删除我的评论 */
internal suspend fun UserRepository.deleteCommentAction(commentId: String): Result<Unit> =
    unitCall("删除失败") { api.deleteComment(commentId) }

/** 删除我发布的动态 */
internal suspend fun UserRepository.deletePostAction(postId: String): Result<Unit> =
    unitCall("删除失败") { api.deletePost(postId) }
