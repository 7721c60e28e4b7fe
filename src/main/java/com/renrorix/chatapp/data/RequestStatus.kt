package com.renrorix.chatapp.data

// 好友请求 / 群邀请的处理状态
enum class RequestStatus {
    PENDING,   // 待处理
    ACCEPTED   // 已同意
}
