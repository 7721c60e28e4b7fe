/*
 * Turns server messages of either DTO type into local messages, keeps only those that are new or
 * changed, and writes them to messageDao in one batch. Messages the user cleared or deleted are
 * skipped. A background download then starts for each inserted voice message. The return value is
 * the number of rows written.
 */
package com.renrorix.chatapp.data.local

import com.renrorix.chatapp.data.local.entity.LocalMessage
import com.renrorix.chatapp.network.dto.ChatMessageDTO
import com.renrorix.chatapp.network.dto.GroupMessageDTO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal suspend fun LocalMessageRepository.deduplicateAndInsert(serverMessages: List<Any>, chatId: String): Int {
    // Any item that is neither DTO type is dropped. Sorting by sendTime makes the batch run oldest
    // first.
    val localMessages = serverMessages.mapNotNull { msg ->
        when (msg) {
            is ChatMessageDTO -> msg.toLocalMessage(chatId)
            is GroupMessageDTO -> msg.toLocalMessage(chatId)
            else -> null
        }
    }.sortedBy { it.sendTime }
    
    val existingMessages = messageDao.getMessagesByChatIdSync(chatId)
    // With duplicate ids, associateBy keeps the last row returned by the DAO.
    val existingMap = existingMessages.associateBy { it.messageId }
    
    val deletedIds = messageDao.getDeletedMessageIds().toSet()
    
    val messagesToInsert = mutableListOf<LocalMessage>()
    val baselineTime = getBaselineTime(chatId)
    val isCleared = isChatCleared(chatId)
    val clearedIds = getClearedMessageIds(chatId)
    
    for (msg in localMessages) {
        if (msg.messageId in clearedIds) continue
        // The baseline applies only when the chat is cleared and has a baseline time. With a
        // baseline of 1000, a message sent at 1000 is skipped and one sent at 1001 is kept.
        if (isCleared && baselineTime != null && msg.sendTime <= baselineTime) continue
        if (msg.messageId in deletedIds) continue
        
        val existing = existingMap[msg.messageId]
        if (existing != null) {
            if (existing.isRecalled != msg.isRecalled ||
                existing.isBurnAfterRead != msg.isBurnAfterRead ||
                existing.content != msg.content) {
                
                // A changed row is rewritten but keeps its local isBurned value, so server data
                // cannot change the burn state.
                messagesToInsert.add(msg.copy(
                    isBurned = existing.isBurned
                ))
            }
        } else {
            messagesToInsert.add(msg)
        }
    }
    
    if (messagesToInsert.isNotEmpty()) {
        messageDao.insertMessages(messagesToInsert)
        
        messagesToInsert.filter { it.type == "voice" }.forEach { voiceMsg ->
            val parts = voiceMsg.content.split("|")
            val serverPath = parts.getOrNull(0) ?: ""
            if (serverPath.isNotEmpty()) {
                // Downloads are launched without waiting, so the function returns before they
                // finish.
                CoroutineScope(Dispatchers.IO).launch {
                    downloadVoiceIfNeeded(voiceMsg.messageId, serverPath)
                }
            }
        }
    }
    
    // Counts new plus changed rows, not the number of messages received.
    return messagesToInsert.size
}
