package com.renrorix.chatapp.network.dto

/**
 * 好友 / 搜索结果；remark 为我给对方的备注，空串表示无备注。
 */
data class FriendDTO(
    val id: String = "",
    val name: String = "",
    val avatar: String = "",
    val status: String = "",
    val signature: String = "",
    val age: Int = 0,
    val gender: String = "",
    val phone: String = "",
    val region: String = "",
    val remark: String = ""
)
