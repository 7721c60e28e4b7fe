package com.renrorix.chatapp.network.dto

/**
 * 申请入群结果：is_verify_join 为 true 表示需管理员审核，尚未入群。
 */
data class JoinGroupResult(
    val is_verify_join: Boolean = false
)
