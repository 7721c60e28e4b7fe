package com.renrorix.chatapp.network.dto

/**
 * 群搜索结果。
 */
data class GroupSearchDTO(
    val id: String = "",
    val name: String = ""
)
