/*
 * Room queries for local_messages, keyed by messageId and grouped by chatId, where a group's
 * messages use the group ID as their chatId. Lists are ordered by rowid, so insertion order
 * decides display order. REPLACE deletes and reinserts a conflicting row, which gives it a new
 * rowid and moves a replaced message to the end. Deletion is either physical or a soft mark that
 * keeps the row, and upload state and local media paths are updated one message at a time.
 */
package com.renrorix.chatapp.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renrorix.chatapp.data.local.entity.LocalMessage
import kotlinx.coroutines.flow.Flow

/**
 * 消息数据访问接口（DAO）
 * 定义了消息的增删改查操作
 */
@Dao
interface MessageDao {

    /**
     * 根据聊天ID查询消息列表（Flow实时订阅）
     * 当消息表有变化时，Flow会自动发射新数据
     * @param chatId 聊天ID
     * @return 消息列表的Flow
     */
    @Query("SELECT * FROM local_messages WHERE chatId = :chatId ORDER BY rowid ASC, sendTime ASC")
    fun getMessagesByChatId(chatId: String): Flow<List<LocalMessage>>

    /**
     * 根据聊天ID同步查询消息列表（一次性查询，挂起函数）
     * @param chatId 聊天ID
     * @return 消息列表
     */
    @Query("SELECT * FROM local_messages WHERE chatId = :chatId ORDER BY rowid ASC, sendTime ASC")
    suspend fun getMessagesByChatIdSync(chatId: String): List<LocalMessage>

    /**
     * 插入单条消息记录
     * 如果messageId已存在，则替换旧记录
     * @param message 要插入的消息
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessage(message: LocalMessage)

    /**
     * 批量插入消息记录
     * @param messages 要插入的消息列表
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMessages(messages: List<LocalMessage>)

    /**
     * 根据消息ID更新消息的撤回状态
     * @param messageId 消息ID
     * @param isRecalled 是否已撤回
     */
    @Query("UPDATE local_messages SET isRecalled = :isRecalled WHERE messageId = :messageId")
    suspend fun updateMessageRecalled(messageId: String, isRecalled: Boolean)

    /**
     * 根据消息ID更新消息的自毁状态
     * @param messageId 消息ID
     * @param isBurned 是否已自毁
     */
    @Query("UPDATE local_messages SET isBurned = :isBurned WHERE messageId = :messageId")
    suspend fun updateMessageBurned(messageId: String, isBurned: Boolean)

    /**
     * 根据消息ID删除单条消息
     * @param messageId 要删除的消息ID
     */
    @Query("DELETE FROM local_messages WHERE messageId = :messageId")
    suspend fun deleteMessageById(messageId: String)

    /**
     * 根据聊天ID删除该聊天的所有消息
     * @param chatId 聊天ID
     */
    @Query("DELETE FROM local_messages WHERE chatId = :chatId")
    suspend fun deleteMessagesByChatId(chatId: String)

    /**
     * 根据消息ID列表删除多条消息
     * @param messageIds 要删除的消息ID列表
     */
    @Query("DELETE FROM local_messages WHERE messageId IN (:messageIds)")
    suspend fun deleteMessagesByIds(messageIds: List<String>)

    /**
     * 根据消息ID检查消息是否已存在
     * @param messageId 消息ID
     * @return 匹配数量
     */
    @Query("SELECT COUNT(*) FROM local_messages WHERE messageId = :messageId")
    suspend fun countMessageById(messageId: String): Int

    /**
     * 删除所有消息记录
     */
    @Query("DELETE FROM local_messages")
    suspend fun deleteAllMessages()

    /** 获取所有已删除的消息ID列表 */
    @Query("SELECT messageId FROM local_messages WHERE isDeleted = 1")
    suspend fun getDeletedMessageIds(): List<String>

    /** 标记为已删除（保留数据库记录） */
    @Query("UPDATE local_messages SET isDeleted = 1, isRecalled = 1, content = '/delete' WHERE messageId = :messageId")
    suspend fun markMessageDeleted(messageId: String)

    /** 批量标记为已删除 */
    @Query("UPDATE local_messages SET isDeleted = 1, isRecalled = 1, content = '/delete' WHERE messageId IN (:messageIds)")
    suspend fun markMessagesDeleted(messageIds: List<String>)

    // 统计消息总数
    @Query("SELECT COUNT(*) FROM local_messages")
    suspend fun countAllMessages(): Int

    // 统计有消息的会话数量
    @Query("SELECT COUNT(DISTINCT chatId) FROM local_messages")
    suspend fun getChatCount(): Int

    // 按内容搜索文本消息所属的会话 ID 列表
    @Query("SELECT DISTINCT chatId FROM local_messages WHERE content LIKE '%' || :keyword || '%' AND type = 'text'")
    suspend fun searchChatIdsByContent(keyword: String): List<String>

    /**
     * Returns null when the ID is absent; LIMIT 1 stops at the first match.
     */
    @Query("SELECT * FROM local_messages WHERE messageId = :messageId LIMIT 1")
    suspend fun getMessageById(messageId: String): LocalMessage?

    @Query("SELECT DISTINCT chatId FROM local_messages")
    suspend fun getAllChatIds(): List<String>

    @Query("UPDATE local_messages SET localVoicePath = :localVoicePath WHERE messageId = :messageId")
    suspend fun updateLocalVoicePath(messageId: String, localVoicePath: String)

    /**
     * Same single-column update as the voice path, for a cached video file.
     */
    @Query("UPDATE local_messages SET localVideoPath = :localVideoPath WHERE messageId = :messageId")
    suspend fun updateLocalVideoPath(messageId: String, localVideoPath: String)

    /**
     * Same single-column update, for a cached image file.
     */
    @Query("UPDATE local_messages SET localImagePath = :localImagePath WHERE messageId = :messageId")
    suspend fun updateLocalImagePath(messageId: String, localImagePath: String)

    @Query("UPDATE local_messages SET uploadStatus = :status WHERE messageId = :messageId")
    suspend fun updateMessageUploadStatus(messageId: String, status: String)

    /**
     * Progress is stored as passed; the query does not bound it.
     */
    @Query("UPDATE local_messages SET uploadProgress = :progress WHERE messageId = :messageId")
    suspend fun updateMessageUploadProgress(messageId: String, progress: Float)

    /**
     * Status and reason change in one statement, so readers see both values or neither.
     */
    @Query("UPDATE local_messages SET uploadStatus = 'FAILED', uploadFailReason = :reason WHERE messageId = :messageId")
    suspend fun updateMessageUploadFailed(messageId: String, reason: String)

    /**
     * Rows come back in no set order, and IDs that are not found are simply absent from the
     * result.
     */
    @Query("SELECT * FROM local_messages WHERE messageId IN (:messageIds)")
    suspend fun getMessagesByIds(messageIds: List<String>): List<LocalMessage>

    @Query("SELECT DISTINCT chatId FROM local_messages")
    suspend fun getChatIdsWithMessages(): List<String>

    /**
     * Latest by insertion order, so it returns the row that getMessagesByChatIdSync would list
     * last, soft-deleted rows included.
     */
    @Query("SELECT * FROM local_messages WHERE chatId = :chatId ORDER BY rowid DESC, sendTime DESC LIMIT 1")
    suspend fun getLastMessageByChatId(chatId: String): LocalMessage?
}
