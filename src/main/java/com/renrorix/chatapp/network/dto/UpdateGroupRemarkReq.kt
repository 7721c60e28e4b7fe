package com.renrorix.chatapp.network.dto

// --- 群设置：我的群备注 ---
data class UpdateGroupRemarkReq(
    val group_id: String,
    val remark: String
)
