package com.renrorix.chatapp.data

// 好友数据类
data class Friend(
    val id: String,
    val name: String = "",
    val avatar: String = ""
)
