/*
 * Renders a square, rounded-corner avatar sized in dp, loading the image through Coil when a URL
 * is available and otherwise drawing the name's first character on a green background. The URL is
 * normalized first, and the blank check on that result picks between the image and the private
 * placeholder composable.
 */
package com.renrorix.chatapp.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

@Composable
fun NetworkAvatar(
    avatarUrl: String,
    name: String,
    size: Int = 48,
    modifier: Modifier = Modifier
) {
    // Relative paths are resolved against the server base URL
    val normalizedUrl = when {
        // A blank URL stays empty, which sends rendering to the placeholder below.
        avatarUrl.isBlank() -> ""
        avatarUrl.startsWith("http://") || avatarUrl.startsWith("https://") -> avatarUrl
        avatarUrl.startsWith("/") -> "https://avatars.example/".trimEnd('/') + avatarUrl
        avatarUrl.startsWith("content://") || avatarUrl.startsWith("file://") -> avatarUrl
        else -> avatarUrl
    }

    // The green color is visible behind the placeholder text and behind the image area until Coil
    // draws it.
    Surface(
        modifier = modifier.size(size.dp),
        shape = RoundedCornerShape(6.dp),
        color = Color(0xFF07C160),
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = null
    ) {
        if (normalizedUrl.isBlank()) {
            AvatarPlaceholderContent(name)
        } else {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.TopStart
            ) {
                // Crop scaling fills the whole square and clips any overflow instead of
                // letterboxing.
                AsyncImage(
                    model = normalizedUrl,
                    contentDescription = "头像",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }
    }
}

@Composable
private fun AvatarPlaceholderContent(name: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = name.firstOrNull()?.toString() ?: "?",
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
