/*
 * Renders one row of a lazy list of nearby users. invoke picks the user at the given index and
 * draws a clickable Card. The card's shadow, background and name weight depend on whether that
 * user is virtual. It then adds a 1dp spacer. The class hands the same sets and MutableState
 * holders both to the card's click handler and to the add button's handler, so both act on one
 * shared state.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrorix.chatapp.network.dto.NearbyUserDTO

/**
 * Keeps references to the caller's sets and MutableState holders, not copies, so any change made
 * through them is seen by the caller.
 */
class NearbyItemContent(
    private val items: List<NearbyUserDTO>,
    private val friendIds: MutableSet<String>,
    private val sentRequestIds: MutableSet<String>,
    private val nearbyMemberOnly: MutableState<Boolean>,
    private val showMemberDialog: MutableState<Boolean>,
    private val selectedUser: MutableState<NearbyUserDTO?>,
    private val requestMessage: MutableState<String>,
    private val showGreetDialog: MutableState<Boolean>
) {
    /**
     * The operator modifier lets an instance be called like a function with (scope, index), once
     * per list position.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie in 0 until items.size, otherwise items[index] throws.
        val user = items[index]
        // This one flag decides three things: whether the card gets the shadow layer, which
        // container colour it uses and whether the name is bold.
        val isVirtual = user.isVirtualUser

        // graphicsLayer is chained after clickable only for real users; virtual users get the
        // plain Modifier, which adds nothing.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Each click builds a fresh handler for this row's user and runs it at once.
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
            // isRealUser is passed as the inverse of isVirtual.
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

        // The 1dp spacer sits below every card and separates it from the next row.
        Spacer(Modifier.height(1.dp))
    }
}

/**
 * The trailing () invokes the new AddFriendHandler straight away. The sets come in as read-only
 * Set views of the same mutable sets.
 */
private fun NearbyItemClick(
    friendIds: Set<String>, user: NearbyUserDTO, sentRequestIds: Set<String>, nearbyMemberOnly: MutableState<Boolean>,
    showMemberDialog: MutableState<Boolean>, selectedUser: MutableState<NearbyUserDTO?>, requestMessage: MutableState<String>,
    showGreetDialog: MutableState<Boolean>
) = AddFriendHandler(friendIds, user, sentRequestIds, nearbyMemberOnly, showMemberDialog, selectedUser, requestMessage, showGreetDialog)()

/** Lifts a real user's card above the virtual ones. */
private val NearbyCardLayerBlock: GraphicsLayerScope.() -> Unit = { shadowElevation = 4.dp.toPx(); shape = RoundedCornerShape(8.dp) }

/** Name, gender and age, distance, signature, and the add button in its three states. */
@Composable
private fun NearbyCardContent(
    isRealUser: Boolean, friendIds: MutableSet<String>, user: NearbyUserDTO, sentRequestIds: MutableSet<String>,
    nearbyMemberOnly: MutableState<Boolean>, showMemberDialog: MutableState<Boolean>, selectedUser: MutableState<NearbyUserDTO?>,
    requestMessage: MutableState<String>, showGreetDialog: MutableState<Boolean>
) {
    // The column's weight(1f) takes all the width the button leaves, so the button keeps its
    // natural size at the right edge.
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(user.name, fontSize = 15.sp, fontWeight = if (isRealUser) FontWeight.Bold else FontWeight.Normal)
            // Gender, age and distance are shown as the DTO holds them, with no formatting.
            Text("${user.gender} · ${user.age}岁 · ${user.distance}", fontSize = 12.sp, color = Color(0xFF999999))
            // When the signature is empty the line is left out; otherwise it is cut to one line.
            if (user.signature.isNotEmpty()) Text(user.signature, fontSize = 12.sp, color = Color(0xFF666666), maxLines = 1)
        }
        // taken is true if the id is in either set. For example, an id found only in
        // sentRequestIds still turns the button grey.
        val taken = user.id in friendIds || user.id in sentRequestIds
        // Unlike the card click, the handler object itself is passed as onClick and is only
        // invoked when the button is pressed. The label is built, then called with the button's
        // RowScope as this.
        Button(
            onClick = AddFriendConfirmHandler(friendIds, user, sentRequestIds, nearbyMemberOnly, showMemberDialog, selectedUser, requestMessage, showGreetDialog),
            colors = ButtonDefaults.buttonColors(containerColor = if (taken) Color(0xFFF0F0F0) else Color(0xFF07C160))
        ) { FriendButtonLabel(friendIds, user, sentRequestIds)(this) }
    }
}
