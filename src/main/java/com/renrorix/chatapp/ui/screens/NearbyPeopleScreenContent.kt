/*
 * Renders the body of the add-friend dialog for one selected nearby user: a title, the user's name
 * and distance, a single-line message field, and cancel and send buttons. Every piece of state
 * comes in through the constructor as a MutableState holder or a mutable set that the caller also
 * holds. Typing, cancelling and sending therefore change the caller's state directly, and the
 * caller's changes show up here on recomposition. Sending runs sendFriendRequestAction in the
 * supplied scope and hands it all of the shared holders. invoke must only be composed while
 * selectedUser holds a user.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrorix.chatapp.network.dto.NearbyUserDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The class owns no state of its own: friendIds and sentRequestIds are passed to the send action
 * untouched, and showMemberDialog is used nowhere else in this class.
 */
internal class NearbyPeopleScreenContent(
    private val selectedUser: MutableState<NearbyUserDTO?>,
    private val requestMessage: MutableState<String>,
    private val showGreetDialog: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val friendIds: MutableSet<String>,
    private val sentRequestIds: MutableSet<String>,
    private val sendResult: MutableState<String>,
    private val showMemberDialog: MutableState<Boolean>,
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart
            ) {
                // The align modifier overrides the Box's TopStart contentAlignment for this child,
                // so the title is centered across the full-width Box.
                Text(
                    text = "添加好友",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    color = Color(0xFF333333),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(bottom = 16.dp)
                )
            }
            // The !! throws if selectedUser is null, so the dialog must stop being composed once
            // cancel or the send action clears the selection.
            Text(
                text = "向 ${selectedUser.value!!.name} 发送好友申请",
                fontSize = 14.sp,
                color = Color(0xFF333333),
                modifier = Modifier.padding(bottom = 4.dp)
            )
            Text(
                text = "距离你 ${selectedUser.value!!.distance}",
                fontSize = 12.sp,
                color = Color(0xFF999999),
                modifier = Modifier.padding(bottom = 16.dp)
            )
            // The text lives in requestMessage, so a draft survives recomposition and stays
            // readable by the send action. All four border colors are set to the same value, so
            // focus and error states do not change the outline.
            OutlinedTextField(
                value = requestMessage.value,
                onValueChange = { requestMessage.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("你是?在?", color = Color(0xFF9BA4AE)) },
                singleLine = true,
                shape = RoundedCornerShape(8.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = Color(0xFFE0E0E0),
                    unfocusedBorderColor = Color(0xFFE0E0E0),
                    disabledBorderColor = Color(0xFFE0E0E0),
                    errorBorderColor = Color(0xFFE0E0E0)
                ),
                textStyle = TextStyle(
                    color = Color(0xFF333333),
                    fontSize = 14.sp
                )
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // Cancel hides the dialog and drops the selected user together. requestMessage is
                // left as it is, so a typed draft is still there the next time the dialog opens.
                Button(
                    onClick = {
                        showGreetDialog.value = false
                        selectedUser.value = null
                    },
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF0F0F0))
                ) {
                    Text(
                        text = "取消",
                        color = Color(0xFF2C3E53)
                    )

                }
                // The click starts a coroutine instead of suspending in place, because onClick
                // cannot suspend. Any result handling is left to sendFriendRequestAction, which
                // receives every shared holder.
                Button(
                    onClick = {
                        scope.launch {
                            sendFriendRequestAction(
                                friendIds,
                                sentRequestIds,
                                sending,
                                selectedUser,
                                requestMessage,
                                sendResult,
                                showGreetDialog,
                                showMemberDialog
                            )
                        }
                    },
                    enabled = !sending.value,
                    shape = RoundedCornerShape(8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Color(0xFF07C160),
                        disabledContainerColor = Color(0xFFA5D6A7)
                    ),
                    modifier = Modifier.padding(start = 16.dp)
                ) {
                    // The label reads the same sending flag, so its text can follow the in-flight
                    // state.
                    NearbySendButtonLabel(sending)
                }
            }
        }
    }
}
