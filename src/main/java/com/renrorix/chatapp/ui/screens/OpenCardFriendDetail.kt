/*
 * Resolves a shared contact card into a User by searching the repository for the card's user id,
 * then passes a rebuilt User to the detail callback with the source tag "card".
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import android.widget.Toast
import com.renrorix.chatapp.data.CardMessage
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository

// 查找名片对应的用户并打开好友详情
internal suspend fun openCardFriendDetail(
    cardMsg: CardMessage,
    onFriendDetail: (User, String) -> Unit,
    context: Context
) {
    val searchResult = UserRepository.searchUser(cardMsg.userId)
    when (searchResult) {
        is Result.Success -> {
            // The search can return several users, so only an exact id match counts; with no match
            // nothing happens and no toast appears.
            val user = searchResult.data.find { it.id == cardMsg.userId }
            user?.let {
                val domainUser = User(
                    it.id,
                    it.name,
                    it.avatar,
                    it.status,
                    it.signature,
                    it.age,
                    it.gender,
                    it.phone,
                    region = it.region
                )
                onFriendDetail(domainUser, "card")
            }
        }
        is Result.Error -> {
            Toast.makeText(context, "用户不存在", Toast.LENGTH_SHORT).show()
        }
    }
}
