package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import com.renrorix.chatapp.network.dto.NearbyUserDTO

/**
 * Renders one nearby row. The sets and states are shared with the screen, so clicks here change
 * them in place.
 */
class NearbyItemContent(
    private val items: List<NearbyUserDTO>,
    private val friendIds: MutableSet<String>,
    private val sentRequestIds: MutableSet<String>,
    private val nearbyMemberOnly: MutableState<Boolean?>,
    private val showMemberDialog: MutableState<Boolean>,
    private val selectedUser: MutableState<NearbyUserDTO?>,
    private val requestMessage: MutableState<String>,
    private val showGreetDialog: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val user = items[index]
        // This one flag chooses the card layer, the tint and the content mode, so all three always
        // agree.
        val isVirtual = user.isVirtualUser

        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Gets the same shared state as the card content, so both see the same friend
                    // and request sets.
                    NearbyItemClick(
                        friendIds = friendIds,
                        user = user,
                        sentRequestIds = sentRequestIds,
                        nearbyMemberOnly = nearbyMemberOnly,
                        showMemberDialog = showMemberDialog,
                        selectedUser = selectedUser,
                        requestMessage = requestMessage,
                        showGreetDialog = showGreetDialog
                    )
                }
                .then(
                    if (!isVirtual) Modifier.graphicsLayer(NearbyCardLayerBlock) else Modifier
                ),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(
                // Real users get a warm tinted card, virtual ones a plain white card
                containerColor = if (!isVirtual) Color(0xFFFFFAF0) else Color.White
            )
        ) {
            // Receives the inverted flag, so true here means a real user.
            NearbyCardContent(
                isRealUser = !isVirtual,
                friendIds = friendIds,
                user = user,
                sentRequestIds = sentRequestIds,
                nearbyMemberOnly = nearbyMemberOnly,
                showMemberDialog = showMemberDialog,
                selectedUser = selectedUser,
                requestMessage = requestMessage,
                showGreetDialog = showGreetDialog
            )
        }

        // The 1dp spacer follows every card, including the last, and separates the rows.
        Spacer(Modifier.height(1.dp))
    }
}
