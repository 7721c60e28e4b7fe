package com.renrorix.chatapp.network.dto

/**
 * 协议/文档：key 如 "privacy"。
 */
data class AgreementDTO(
    val key: String = "",
    val title: String = "",
    val content: String = ""
)
