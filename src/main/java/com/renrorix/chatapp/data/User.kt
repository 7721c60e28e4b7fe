package com.renrorix.chatapp.data

// 用户数据类
data class User(
    val id: String,
    val name: String,
    val avatar: String = "",
    val status: String = "",          // 在线状态
    val signature: String = "",       // 个性签名
    val age: Int = 0,
    val gender: String = "",
    val phone: String = "",
    val email: String = "",
    val region: String = "",          // 地区
    val isMember: Boolean = false,    // 是否会员
    val memberExpire: String? = null, // 会员到期时间
    val inviteRewardMember: Boolean = false, // 邀请奖励的会员
    val paidMemberExpire: String? = null,    // 付费会员到期时间
    val nearbyApproved: Boolean = false      // 附近的人已审核通过
)
