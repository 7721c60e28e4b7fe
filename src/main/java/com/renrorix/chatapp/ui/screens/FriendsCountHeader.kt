/*
 * Adds a single header row to a lazy list that shows how many friends are in the shared state, for
 * example "(3)" when it holds three entries.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.renrorix.chatapp.network.dto.FriendDTO

/**
 * The state is read inside the item lambda, so replacing friends.value recomposes this row with
 * the new count.
 */
internal fun LazyListScope.FriendsCountHeader(friends: MutableState<List<FriendDTO>>) {
                                item {
                                    // Padding comes before background in the chain, so the grey
                                    // fill covers only the area inside the 12dp padding and not
                                    // the outer margin.
                                    Text(
                                        text = "我的好友 (${friends.value.size})",
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = Color(0xFF666666),
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(12.dp)
                                            .background(Color(0xFFF5F5F5))
                                    )
                                }
}
