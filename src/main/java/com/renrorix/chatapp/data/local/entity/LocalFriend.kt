package com.renrorix.chatapp.data.local.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * 本地好友实体
 */
@Entity(tableName = "local_friends")
data class LocalFriend(
    @PrimaryKey @ColumnInfo(name = "friendId") val id: String,
    val name: String,
    val avatar: String,
    val remark: String,   // 备注姓名
    val phone: String,
    val status: String = "离线"
)
