package com.renrorix.chatapp.network.dto

/**
 * 群详情。
 */
data class GroupDetailDTO(
    val announcement: String = "",
    val remark: String = ""
)
