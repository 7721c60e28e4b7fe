package com.renrorix.chatapp.network.dto

/**
 * 服务端统一响应外壳：code 为 200 表示成功；失败时 error 优先于 message。
 */
data class ApiResponse<T>(
    val code: Int,
    val data: T? = null,
    val message: String? = null,
    val error: String? = null
)
