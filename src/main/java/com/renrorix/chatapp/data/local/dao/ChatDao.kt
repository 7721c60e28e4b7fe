/*
 * Room queries for the local_chats table of one-to-one conversations. The two list queries put
 * pinned chats first and push chats with an empty lastMessageTime to the end; times are compared
 * as text, so the order holds only if the stored format sorts lexicographically. Most updates
 * match chatId, the target-info queries match targetId, and two of those also require chatId to
 * equal targetId. Inserts replace on key conflict, the unread sums return null when no row
 * matches, and the mute flag is kept in isBlocked.
 */
package com.renrorix.chatapp.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renrorix.chatapp.data.local.entity.LocalChat

/**
 * 会话数据访问接口（DAO）
 * 定义了会话的增删改查操作
 */
@Dao
interface ChatDao {

    /**
     * 查询所有可见的会话列表（不包括隐藏的）
     * isHidden = 0 表示会话可见
     * 排序规则：
     *   1. 置顶会话排在前面（isPinned DESC）
     *   2. 然后按最后消息时间降序排列
     *   3. 空格式时间（无消息）排在最后
     * @return 可见的会话列表
     */
    @Query("SELECT * FROM local_chats WHERE isHidden = 0 ORDER BY isPinned DESC, CASE WHEN lastMessageTime = '' THEN 1 ELSE 0 END, lastMessageTime DESC")
    suspend fun getAllChats(): List<LocalChat>

    /**
     * 查询所有会话列表（包括隐藏的）
     * @return 所有会话列表
     */
    @Query("SELECT * FROM local_chats ORDER BY isPinned DESC, CASE WHEN lastMessageTime = '' THEN 1 ELSE 0 END, lastMessageTime DESC")
    suspend fun getAllChatsIncludeHidden(): List<LocalChat>

    /**
     * 根据聊天ID查询会话
     * @param chatId 聊天ID
     * @return 找到的会话，未找到返回null
     */
    @Query("SELECT * FROM local_chats WHERE chatId = :chatId LIMIT 1")
    suspend fun getChatById(chatId: String): LocalChat?

    /**
     * 插入会话记录
     * 如果chatId已存在，则替换旧记录
     * @param chat 要插入的会话
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChat(chat: LocalChat)

    /**
     * 批量插入会话记录
     * @param chats 要插入的会话列表
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChats(chats: List<LocalChat>)

    /**
     * 隐藏会话（软删除）
     * 将isHidden设置为1，会话不会在主列表中显示
     * @param chatId 要隐藏的会话ID
     */
    @Query("UPDATE local_chats SET isHidden = 1 WHERE chatId = :chatId")
    suspend fun hideChat(chatId: String)

    /**
     * 删除会话
     * @param chatId 要删除的会话ID
     */
    @Query("DELETE FROM local_chats WHERE chatId = :chatId")
    suspend fun deleteChat(chatId: String)

    /**
     * 更新会话的最后一条消息和未读数（增加指定偏移量，最小为0）
     * 同时自动显示隐藏的会话
     * @param chatId 聊天ID
     * @param lastMessage 最后一条消息内容
     * @param lastTime 消息发送时间
     * @param unreadDelta 未读数偏移量
     */
    @Query("UPDATE local_chats SET lastMessage = :lastMessage, lastMessageTime = :lastTime, unreadCount = CASE WHEN unreadCount + :unreadDelta < 0 THEN 0 ELSE unreadCount + :unreadDelta END, isHidden = 0 WHERE chatId = :chatId")
    suspend fun updateChatLastMessage(chatId: String, lastMessage: String, lastTime: String, unreadDelta: Int)

    /**
     * 清空会话的最后一条消息
     * @param chatId 聊天ID
     */
    @Query("UPDATE local_chats SET lastMessage = '', lastMessageTime = '' WHERE chatId = :chatId")
    suspend fun clearChatLastMessage(chatId: String)

    /**
     * 重置会话的未读消息数
     * @param chatId 聊天ID
     */
    @Query("UPDATE local_chats SET unreadCount = 0 WHERE chatId = :chatId")
    suspend fun clearUnreadCount(chatId: String)

    /**
     * 设置会话的未读消息数
     * @param chatId 聊天ID
     * @param unreadCount 新的未读消息数
     */
    @Query("UPDATE local_chats SET unreadCount = :unreadCount WHERE chatId = :chatId")
    suspend fun syncUnreadCount(chatId: String, unreadCount: Int)

    // 删除所有会话（包括隐藏的）
    @Query("DELETE FROM local_chats")
    suspend fun deleteAllChats()

    // 统计所有会话数量
    @Query("SELECT COUNT(*) FROM local_chats")
    suspend fun getChatCount(): Int

    // 更新聊天目标信息
    @Query("UPDATE local_chats SET targetName = :targetName, targetAvatar = :targetAvatar WHERE targetId = :targetId")
    suspend fun updateChatTargetInfoByTargetId(targetId: String, targetName: String, targetAvatar: String)

    // 根据对方用户ID查找会话关联的 chatId
    @Query("SELECT chatId FROM local_chats WHERE targetId = :targetId LIMIT 1")
    suspend fun getChatIdByTargetId(targetId: String): String?

    // 根据对方用户ID删除单聊会话（chatId == targetId）
    @Query("DELETE FROM local_chats WHERE targetId = :targetId AND chatId = targetId")
    suspend fun deleteChatByTargetId(targetId: String)

    // 根据对方用户ID更新单聊昵称，不删除聊天记录
    @Query("UPDATE local_chats SET targetName = :targetName WHERE targetId = :targetId AND chatId = targetId")
    suspend fun updateChatTargetNameByTargetId(targetId: String, targetName: String)

    // 可见会话的未读总数（无会话时为null）
    @Query("SELECT SUM(unreadCount) FROM local_chats WHERE isHidden = 0")
    suspend fun getTotalUnreadCount(): Int?

    // 被屏蔽会话不计入总未读
    @Query("SELECT SUM(unreadCount) FROM local_chats WHERE isHidden = 0 AND isBlocked = 0")
    suspend fun getUnmutedTotalUnreadCount(): Int?

    @Query("UPDATE local_chats SET isPinned = :isPinned WHERE chatId = :chatId")
    suspend fun updateChatPin(chatId: String, isPinned: Boolean)

    /**
     * The mute flag is written to isBlocked, which Room stores as 1 or 0, matching the isBlocked =
     * 0 test in getUnmutedTotalUnreadCount; a muted chat therefore drops out of that total but
     * still counts in getTotalUnreadCount.
     */
    @Query("UPDATE local_chats SET isBlocked = :isMuted WHERE chatId = :chatId")
    suspend fun updateChatMute(chatId: String, isMuted: Boolean)
}
