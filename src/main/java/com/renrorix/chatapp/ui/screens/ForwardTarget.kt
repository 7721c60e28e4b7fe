package com.renrorix.chatapp.ui.screens

// 转发目标数据类
data class ForwardTarget(
    val id: String,
    val type: ForwardTargetType,
    val name: String,
    val avatar: String,
    val remark: String = "",
    val lastTime: String = "",
    val memberCount: Int = 0,
    val isPinned: Boolean = false
)
