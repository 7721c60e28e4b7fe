/*
 * Draws a white popup card with rounded corners and a shadow. It holds three action rows: add a
 * friend or group, create a group chat, and find nearby people. The caller owns showMenu and the
 * three callbacks, so both the popup's visibility and the effect of each row are decided outside
 * this function.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renrorix.chatapp.R

@Composable
fun HomeScreenMenu(
    onAddFriend: () -> Unit,
    onCreateGroup: () -> Unit,
    onSearchNearby: () -> Unit,
    showMenu: MutableState<Boolean>
) {
    // The card width is fixed at 160 dp rather than sized to its labels.
    Surface(
        modifier = Modifier.width(160.dp),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
        shadowElevation = 8.dp
    ) {
        Column(
            modifier = Modifier.padding(vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Each entry closes the menu before running its action
            ActionMenuItem(R.drawable.ic_add_friend, "加好友/群") {
                // Setting false only changes the caller's state. The popup disappears once the
                // caller stops composing it for that value.
                showMenu.value = false
                onAddFriend()
            }
            ActionMenuItem(R.drawable.ic_create_group, "创建群聊") {
                showMenu.value = false
                onCreateGroup()
            }
            ActionMenuItem(R.drawable.ic_nearby_menu, "附近的人") {
                showMenu.value = false
                onSearchNearby()
            }
        }
    }
}
