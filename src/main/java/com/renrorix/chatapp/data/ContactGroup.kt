package com.renrorix.chatapp.data

// 通讯录分组
data class ContactGroup(
    val name: String,
    val users: List<User>
)
