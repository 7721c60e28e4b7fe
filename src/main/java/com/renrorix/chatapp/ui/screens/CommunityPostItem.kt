/*
 * Draws one community post as a tappable card: an author header, an optional body of at most six
 * lines, up to nine images in a three-column grid, and a row with like, comment and share labels.
 * The counts and the liked flag come from the caller, not from post, so the card shows whatever
 * values the caller holds. Tapping the card, any image, the comment label or the share label all
 * call the same onClick. Only the like label and the more icon have their own callbacks.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.renrorix.chatapp.network.dto.PostDTO
import com.renrorix.chatapp.ui.components.NetworkAvatar
import com.renrorix.chatapp.ui.util.TimeFormat

/**
 * 社区列表中的一条帖子：作者、正文、图片（九宫格）与点赞/评论/分享计数。
 * 计数由调用方传入（本地覆盖值优先于服务端值），点击整条进入详情，右上角“更多”用于投诉。
 */
@Composable
fun CommunityPostItem(
    post: PostDTO,
    commentCount: Int,
    likeCount: Int,
    isLiked: Boolean,
    shareCount: Int,
    onClick: () -> Unit,
    onLikeClick: () -> Unit,
    onMoreClick: () -> Unit
) {
    // The clickable sits on the whole Card. The inner clickables on the more icon and the action
    // labels take their own taps first, so those taps do not also open the card.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp)
            .clickable { onClick() },
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(modifier = Modifier.padding(14.dp)) {
            // 作者
            Row(verticalAlignment = Alignment.CenterVertically) {
                NetworkAvatar(avatarUrl = post.user_avatar, name = post.user_name, size = 40)
                Spacer(Modifier.width(10.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(post.user_name, color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Medium)
                    // publish_time goes straight to TimeFormat.formatConversationTime, and its
                    // result is shown as the post time.
                    Text(TimeFormat.formatConversationTime(post.publish_time), color = Color(0xFF999999), fontSize = 12.sp)
                }
                // This icon has its own clickable, so a tap on it runs onMoreClick and not
                // onClick.
                Icon(
                    imageVector = Icons.Filled.MoreVert,
                    contentDescription = "更多",
                    tint = Color(0xFF999999),
                    modifier = Modifier
                        .size(24.dp)
                        .clickable { onMoreClick() }
                )
            }
            // 正文
            if (post.content.isNotBlank()) {
                // The spacer is inside the isNotBlank check, so a post whose content is empty or
                // only whitespace adds no gap and no text.
                Spacer(Modifier.height(10.dp))
                // The body is cut at six lines with an ellipsis. The card gives no way to expand
                // it in place.
                Text(
                    text = post.content,
                    color = Color(0xFF333333),
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                    maxLines = 6,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // 图片：每行三张
            if (post.images.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                // take(9) caps the grid at three rows. The tapped image's url is dropped, because
                // each image tap calls the same onClick as the card.
                PostImageGrid(images = post.images.take(9), onImageClick = { onClick() })
            }
            // This spacer is always present, so the action row keeps its 10dp gap even when the
            // post has no body and no images.
            Spacer(Modifier.height(10.dp))
            // 点赞 / 评论 / 分享
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceAround) {
                // The label shows the number only when it is positive. For example, likeCount 0
                // shows "点赞" and 12 shows "12"; a negative count also shows the word. The content
                // description switches to "取消点赞" when the post is already liked.
                PostActionLabel(
                    icon = if (isLiked) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    tint = if (isLiked) Color(0xFFE53935) else Color(0xFF999999),
                    text = if (likeCount > 0) likeCount.toString() else "点赞",
                    description = if (isLiked) "取消点赞" else "点赞",
                    onClick = onLikeClick
                )
                // The comment and share labels both reuse onClick, so each one opens the same
                // target as tapping the card.
                PostActionLabel(
                    icon = Icons.Outlined.ChatBubbleOutline,
                    tint = Color(0xFF999999),
                    text = if (commentCount > 0) commentCount.toString() else "评论",
                    description = "评论",
                    onClick = onClick
                )
                PostActionLabel(
                    icon = Icons.Outlined.Share,
                    tint = Color(0xFF999999),
                    text = if (shareCount > 0) shareCount.toString() else "分享",
                    description = "分享",
                    onClick = onClick
                )
            }
        }
    }
}

/** 帖子图片九宫格，每行三张正方形图片 */
@Composable
internal fun PostImageGrid(images: List<String>, onImageClick: (String) -> Unit) {
    // spacedBy puts a 4dp gap between grid rows, and the Row below puts the same gap between
    // images.
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // chunked(3) splits the list into rows of at most three. For example, 5 images give one
        // row of 3 and one row of 2.
        images.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
                // Each image gets weight(1f) plus aspectRatio(1f). A full row therefore splits its
                // width into three equal squares. The repeat after this loop adds one weighted
                // spacer per missing slot: one for a row of 2 and two for a row of 1. Because of
                // that, images in short rows keep the same size as images in full rows.
                row.forEach { url ->
                    AsyncImage(
                        model = url,
                        contentDescription = "帖子图片",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(4.dp))
                            .clickable { onImageClick(url) }
                    )
                }
                // 不满三张时用空位补齐，保持图片大小一致
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * The padding comes after clickable, so the padded area around the icon and text is part of the
 * touch target.
 */
@Composable
private fun PostActionLabel(icon: ImageVector, tint: Color, text: String, description: String, onClick: () -> Unit) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .clickable { onClick() }
            .padding(horizontal = 8.dp, vertical = 4.dp)
    ) {
        // description is used as the icon's content description. tint colours only the icon; the
        // text is always the same grey.
        Icon(imageVector = icon, contentDescription = description, tint = tint, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text(text, color = Color(0xFF666666), fontSize = 13.sp)
    }
}
