/*
 * A composable label for a nearby user's friend button. It picks both its text and its colour from
 * whether the user is already a friend or already has a request sent.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.dto.NearbyUserDTO

internal class FriendButtonLabel(
    private val friendIds: Set<String>,
    private val nearbyUser: NearbyUserDTO,
    private val sentRequestIds: Set<String>
) {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Friendship takes priority over a pending request: an id present in both sets shows the
        // already-added text, not the requested one.
        val label = if (friendIds.contains(nearbyUser.id)) {
            "已经添加"
        } else if (sentRequestIds.contains(nearbyUser.id)) {
            "已申请"
        } else {
            "添加好友"
        }
        Text(
            text = label,
            color = if (friendIds.contains(nearbyUser.id) || sentRequestIds.contains(nearbyUser.id)) {
                Color(0xFF999999)
            } else {
                Color.White
            },
            fontSize = 12.sp
        )
    }
}
