/*
 * Room queries for cleared_chats, the record of which chats were cleared and when (clearedAt);
 * both insert methods replace on conflict.
 */
package com.renrorix.chatapp.data.local.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.renrorix.chatapp.data.local.entity.ClearedChat

@Dao
interface ClearedChatDao {
    /**
     * Newest clear first; LocalMessageRepository.getBaselineTime takes the first entry that
     * matches the chat.
     */
    @Query("SELECT * FROM cleared_chats ORDER BY clearedAt DESC")
    suspend fun getAllClearedChats(): List<ClearedChat>

    /**
     * IDs only, used for the membership test in isChatCleared.
     */
    @Query("SELECT chatId FROM cleared_chats")
    suspend fun getAllClearedChatIds(): List<String>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertClearedChat(clearedChat: ClearedChat)

    @Query("DELETE FROM cleared_chats WHERE chatId = :chatId")
    suspend fun deleteClearedChat(chatId: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(clearedChats: List<ClearedChat>)

    @Query("DELETE FROM cleared_chats")
    suspend fun deleteAll()
}
