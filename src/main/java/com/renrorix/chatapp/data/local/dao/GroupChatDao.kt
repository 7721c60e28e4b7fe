/*
 * Room queries for local_group_chats keyed by groupId, following the same shape as ChatDao: a
 * visible list with pinned groups first and groups without a last-message time at the end,
 * per-group updates of preview, unread count, pin, mute and info, and unread sums. Inserts replace
 * on conflict.
 */
package com.renrorix.chatapp.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renrorix.chatapp.data.local.entity.LocalGroupChat

@Dao
interface GroupChatDao {

    /**
     * Same ordering as ChatDao.getAllChats; lastMessageTime is compared as text.
     */
    @Query("SELECT * FROM local_group_chats WHERE isHidden = 0 ORDER BY isPinned DESC,CASE WHEN lastMessageTime = '' THEN 1 ELSE 0 END, lastMessageTime DESC")
    suspend fun getAllGroupChats(): List<LocalGroupChat>

    /**
     * Unlike the visible list, this query has no ORDER BY, so the row order is not specified.
     */
    @Query("SELECT * FROM local_group_chats")
    suspend fun getAllGroupChatsIncludeHidden(): List<LocalGroupChat>

    /**
     * Used by ensureGroupChatExists to decide whether to insert.
     */
    @Query("SELECT * FROM local_group_chats WHERE groupId = :groupId LIMIT 1")
    suspend fun getGroupChatById(groupId: String): LocalGroupChat?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroupChat(groupChat: LocalGroupChat)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertGroupChats(groupChats: List<LocalGroupChat>)

    /**
     * Sets isHidden only; updateGroupChatLastMessage sets it back to 0 when a new preview is
     * written.
     */
    @Query("UPDATE local_group_chats SET isHidden = 1 WHERE groupId = :groupId")
    suspend fun hideGroupChat(groupId: String)

    /**
     * Removes the group row only; messages stored under this group ID remain.
     */
    @Query("DELETE FROM local_group_chats WHERE groupId = :groupId")
    suspend fun deleteGroupChat(groupId: String)

    /**
     * A count of 4 with delta -1 gives 3; with delta -9 the CASE clamps it to 0.
     */
    @Query("UPDATE local_group_chats SET lastMessage = :lastMessage, lastMessageTime = :lastTime, unreadCount = CASE WHEN unreadCount + :unreadDelta < 0 THEN 0 ELSE unreadCount + :unreadDelta END, isHidden = 0 WHERE groupId = :groupId")
    suspend fun updateGroupChatLastMessage(groupId: String, lastMessage: String, lastTime: String, unreadDelta: Int)

    /**
     * Blanking the time places the group at the end of its pinned or unpinned tier in
     * getAllGroupChats.
     */
    @Query("UPDATE local_group_chats SET lastMessage = '', lastMessageTime = '' WHERE groupId = :groupId")
    suspend fun clearGroupChatLastMessage(groupId: String)

    @Query("UPDATE local_group_chats SET unreadCount = 0 WHERE groupId = :groupId")
    suspend fun clearUnreadCount(groupId: String)

    /**
     * Writes the count as given, with none of the clamping used by updateGroupChatLastMessage.
     */
    @Query("UPDATE local_group_chats SET unreadCount = :unreadCount WHERE groupId = :groupId")
    suspend fun syncUnreadCount(groupId: String, unreadCount: Int)

    @Query("UPDATE local_group_chats SET groupName = :groupName, memberCount = :memberCount, remark = :remark WHERE groupId = :groupId")
    suspend fun updateGroupChatInfo(groupId: String, groupName: String, memberCount: Int, remark: String)

    @Query("DELETE FROM local_group_chats")
    suspend fun deleteAllGroupChats()

    @Query("SELECT COUNT(*) FROM local_group_chats")
    suspend fun getGroupChatCount(): Int

    /**
     * Null when no visible group exists, because SUM over no rows is null.
     */
    @Query("SELECT SUM(unreadCount) FROM local_group_chats WHERE isHidden = 0")
    suspend fun getTotalUnreadCount(): Int?

    @Query("SELECT SUM(unreadCount) FROM local_group_chats WHERE isHidden = 0 AND isBlocked = 0")
    suspend fun getUnmutedTotalUnreadCount(): Int?

    @Query("UPDATE local_group_chats SET isPinned = :isPinned WHERE groupId = :groupId")
    suspend fun updateGroupPin(groupId: String, isPinned: Boolean)

    /**
     * Mute is kept in isBlocked, which getUnmutedTotalUnreadCount excludes.
     */
    @Query("UPDATE local_group_chats SET isBlocked = :isMuted WHERE groupId = :groupId")
    suspend fun updateGroupMute(groupId: String, isMuted: Boolean)

    /**
     * Both fields are plain strings written as passed; how a list is packed into them is up to the
     * caller.
     */
    @Query("UPDATE local_group_chats SET memberAvatars = :memberAvatars, memberNames = :memberNames WHERE groupId = :groupId")
    suspend fun updateGroupMemberAvatars(groupId: String, memberAvatars: String, memberNames: String)
}
