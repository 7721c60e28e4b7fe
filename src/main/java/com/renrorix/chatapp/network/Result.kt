/*
 * Outcome of a request: Success holds data and an optional server message, while Error holds
 * display text.
 */
package com.renrorix.chatapp.network

/**
 * 网络请求结果：成功时携带数据（及可选的服务端提示），失败时携带可展示的错误文本。
 */
sealed class Result<out T> {
    data class Success<out T>(val data: T, val message: String? = null) : Result<T>()
    data class Error(val message: String) : Result<Nothing>()
}
