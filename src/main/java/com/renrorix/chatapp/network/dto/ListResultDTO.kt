package com.renrorix.chatapp.network.dto

/**
 * 分页列表外壳。
 */
data class ListResultDTO<T>(
    val list: List<T> = emptyList()
)
