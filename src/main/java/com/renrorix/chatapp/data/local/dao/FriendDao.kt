/*
 * Room queries for local_friends. The list is ordered by friendId cast to an integer, so IDs sort
 * numerically rather than as text ("9" before "10"), and in SQLite a non-numeric ID casts to 0 and
 * sorts first. Both inserts replace on conflict.
 */
package com.renrorix.chatapp.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renrorix.chatapp.data.local.entity.LocalFriend

/**
 * 好友数据访问接口（DAO）
 * 定义了好友列表的增删改查操作
 */
@Dao
interface FriendDao {

    /**
     * 查询所有好友列表（按好友ID升序排列）
     * @return 好友列表
     */
    @Query("SELECT * FROM local_friends ORDER BY CAST(friendId AS INTEGER) ASC")
    suspend fun getAllFriends(): List<LocalFriend>

    /**
     * 插入或更新好友记录
     * 如果friendId已存在，则替换旧记录
     * @param friend 要插入的好友
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFriend(friend: LocalFriend)

    /**
     * 批量插入或更新好友记录
     * @param friends 要插入的好友列表
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertFriends(friends: List<LocalFriend>)

    /**
     * 删除好友记录
     * @param id 要删除的好友ID
     */
    @Query("DELETE FROM local_friends WHERE friendId = :id")
    suspend fun deleteFriend(id: String)

    /**
     * 删除所有好友记录
     */
    @Query("DELETE FROM local_friends")
    suspend fun deleteAllFriends()

    /**
     * Changes only status and leaves the rest of the row; a successful
     * LocalMessageRepository.getAllFriends later rewrites the whole table with the server's
     * values.
     */
    @Query("UPDATE local_friends SET status = :status WHERE friendId = :friendId")
    suspend fun updateFriendStatus(friendId: String, status: String)

    /**
     * Updates only the local remark; a successful getAllFriends refresh replaces it with the
     * server's remark.
     */
    @Query("UPDATE local_friends SET remark = :remark WHERE friendId = :friendId")
    suspend fun updateFriendRemark(friendId: String, remark: String)
}
