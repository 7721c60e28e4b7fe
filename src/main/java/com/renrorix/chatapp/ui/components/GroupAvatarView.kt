/*
 * Builds a square group avatar by tiling up to nine member pictures into rows, or shows one letter
 * tile when both member lists are empty. GroupAvatarView picks a row layout from the avatar count,
 * sizes every cell from the widest row, and passes each cell's url and name by running index to
 * SubAvatarItem. SubAvatarItem resolves the url and either loads it with Coil or shows the name's
 * first character on a grey tile.
 */
package com.renrorix.chatapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/**
 * 群头像（九宫格）
 * 由成员头像在客户端拼接而成
 */
@Composable
fun GroupAvatarView(
    memberAvatars: List<String>,
    memberNames: List<String> = emptyList(),
    groupName: String = "",
    size: Int = 48,
    modifier: Modifier = Modifier
) {
    if (memberAvatars.isEmpty() && memberNames.isEmpty()) {
        // 无成员信息，显示群名首字
        Box(
            modifier = modifier
                .size(size.dp)
                .clip(RoundedCornerShape(6.dp))
                .background(Color(0xFF07C160)),
            contentAlignment = Alignment.Center
        ) {
            // Uses the group name's first character, or "群" when the name is empty; the font is
            // 40% of the size, so 48 gives 19.2sp.
            Text(
                text = groupName.firstOrNull()?.toString() ?: "群",
                color = Color.White,
                fontSize = (size * 0.4).sp,
                fontWeight = FontWeight.Bold
            )
        }
        return
    }

    // 最多取 9 个成员
    val avatars = memberAvatars.take(9)
    val names = memberNames.take(9)

    // 计算布局：每行最多 3 个，根据头像数量确定行数
    val cellsPerRow = when (avatars.size) {
        1 -> listOf(1)
        2 -> listOf(2)
        3 -> listOf(1, 2)
        4 -> listOf(2, 2)
        5 -> listOf(2, 3)
        6 -> listOf(3, 3)
        7 -> listOf(3, 3, 1)
        8 -> listOf(3, 3, 2)
        else -> listOf(3, 3, 3)
    }

    val maxCellsPerRow = cellsPerRow.maxOrNull() ?: 1
    val gap = 1 // 间隙 1dp
    // Integer division sizes cells for the widest row: size 48 with three per row gives (48 - 4) /
    // 3 = 14dp, and the centred arrangements absorb the remainder.
    val cellSize = (size - (maxCellsPerRow + 1) * gap) / maxCellsPerRow

    Column(
        modifier = modifier
            .size(size.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFFE0E0E0)),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Running offset into the flat avatar and name lists, so the second row of a 3,3,1 layout
        // starts at index 3.
        var idx = 0
        for (cellsInRow in cellsPerRow) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(cellSize.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                for (j in 0 until cellsInRow) {
                    val cellIndex = idx + j
                    SubAvatarItem(
                        url = avatars.getOrNull(cellIndex) ?: "",
                        name = names.getOrNull(cellIndex) ?: "",
                        size = cellSize
                    )
                }
                idx += cellsInRow
            }
        }
    }
}

@Composable
private fun SubAvatarItem(url: String, name: String, size: Int) {
    val fullUrl = when {
        url.isBlank() -> ""
        url.startsWith("http://") || url.startsWith("https://") -> url
        url.startsWith("/") -> "https://app.example/".trimEnd('/') + url
        else -> url
    }

    Box(
        modifier = Modifier
            .size(size.dp)
            .background(if (fullUrl.isBlank()) Color(0xFFBFBFBF) else Color.White),
        contentAlignment = Alignment.Center
    ) {
        if (fullUrl.isBlank()) {
            Text(
                text = name.firstOrNull()?.toString() ?: "?",
                color = Color.White,
                fontSize = 14.sp
            )
        } else {
            AsyncImage(
                model = fullUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}
