package com.renrorix.chatapp.network.dto

// ================================================================
// 请求体
// ================================================================

/**
 * 批量检测通讯录手机号。
 */
data class CheckContactsRequest(
    val phones: List<String>
)
