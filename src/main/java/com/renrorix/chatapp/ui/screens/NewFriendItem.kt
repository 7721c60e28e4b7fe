/*
 * Wraps the three kinds of incoming request in one sealed type, so a single list can sort them by
 * requestTime and key them by id. Each subclass derives its id from a type prefix, so equal server
 * ids of different kinds never collide.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.network.dto.FriendRequestDTO
import com.renrorix.chatapp.network.dto.GroupInvitationDTO
import com.renrorix.chatapp.network.dto.GroupJoinRequestDTO

/**
 * 新的朋友列表项：好友申请、群邀请、入群申请。
 * id 为列表内的唯一键（带类型前缀），与 data.id（服务端 ID）不同。
 */
sealed class NewFriendItem {
    abstract val id: String
    /**
     * The list screen sorts on this as a plain string, so the order follows the text form of
     * request_time.
     */
    abstract val requestTime: String

    /**
     * By default, friend request 7 gets "friend_7", while group invitation 7 gets "group_7" and
     * join request 7 gets "join_7".
     */
    data class Friend(val data: FriendRequestDTO, override val id: String = "friend_${data.id}") : NewFriendItem() {
        override val requestTime: String get() = data.request_time
    }

    data class Group(val data: GroupInvitationDTO, override val id: String = "group_${data.id}") : NewFriendItem() {
        override val requestTime: String get() = data.request_time
    }

    data class JoinRequest(val data: GroupJoinRequestDTO, override val id: String = "join_${data.id}") : NewFriendItem() {
        override val requestTime: String get() = data.request_time
    }
}
