/*
 * Tests the shared LocalMessageRepository under Robolectric, and each test first switches to a new
 * random user so that its rows for chat c1 start empty. Messages go in through
 * deduplicateAndInsert, whose return value counts the rows it inserts or rewrites, and are read
 * back through getMessagesByChatId. The unread test creates the chat with ensureChatExists before
 * it calls updateChatLastMessage and syncUnreadCount, then reads the result through
 * getAllLocalChats.
 */
package com.renrorix.chatapp.data.local

import androidx.test.core.app.ApplicationProvider
import com.renrorix.chatapp.data.local.entity.LocalChat
import com.renrorix.chatapp.network.dto.ChatMessageDTO
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local message store's rules on Room: dedupe, recall, soft delete, cleared chats, unread counts. */
@RunWith(RobolectricTestRunner::class)
class LocalMessageRepositoryTest {
    private val repo = LocalMessageRepository.getInstance(ApplicationProvider.getApplicationContext())
    private val chatId = "c1"

    /**
     * Runs before each test, and the exact-list assertions below depend on the new user having no
     * stored messages yet.
     */
    @Before
    fun freshUser() = runBlocking { repo.switchUser(UUID.randomUUID().toString()) }

    /**
     * Every message comes from u2 in chat c1, and send_time uses the yyyy-MM-dd HH:mm:ss form.
     */
    private fun msg(id: String, time: String, content: String = "hi $id", recalled: Boolean = false) =
        ChatMessageDTO(id = id, chat_id = chatId, content = content, sender_id = "u2", send_time = time, is_recalled = recalled)

    @Test
    fun syncedMessagesAreStoredOnceAndUpdatedWhenChanged() = runBlocking {
        // The batch is given newest first, but the read below expects m1 before m2, so reads come
        // back in send-time order.
        val batch = listOf(msg("m2", "2026-01-01 10:00:02"), msg("m1", "2026-01-01 10:00:01"))
        assertEquals(2, repo.deduplicateAndInsert(batch, chatId))
        // Syncing an identical batch again changes no row, so it counts 0.
        assertEquals(0, repo.deduplicateAndInsert(batch, chatId))
        assertEquals(listOf("m1", "m2"), repo.getMessagesByChatId(chatId).map { it.messageId })

        // a recall arriving through sync rewrites the stored row
        assertEquals(1, repo.deduplicateAndInsert(listOf(msg("m1", "2026-01-01 10:00:01", recalled = true)), chatId))
        assertTrue(repo.getMessagesByChatId(chatId).first { it.messageId == "m1" }.isRecalled)
    }

    @Test
    fun deletedAndClearedMessagesDoNotComeBack() = runBlocking {
        val batch = listOf(msg("m1", "2026-01-01 10:00:01"), msg("m2", "2026-01-01 10:00:02"))
        repo.deduplicateAndInsert(batch, chatId)
        // After a soft delete, syncing the same batch again must not bring m1 back.
        repo.softDeleteMessageById("m1")
        repo.deduplicateAndInsert(batch, chatId)
        assertEquals(listOf("m2"), repo.getMessagesByChatId(chatId).map { it.messageId })

        // After the chat is cleared, m1 and m2 stay hidden when synced again, because their send
        // times fall before the clear.
        repo.deleteMessagesByChatId(chatId)
        repo.deduplicateAndInsert(batch, chatId)
        assertTrue(repo.getMessagesByChatId(chatId).isEmpty())
        // a message newer than the clear still arrives
        repo.deduplicateAndInsert(listOf(msg("m3", "2999-01-01 00:00:00")), chatId)
        // The 2999 send time lies after the clear, so m3 is stored and returned.
        assertEquals(listOf("m3"), repo.getMessagesByChatId(chatId).map { it.messageId })
    }

    @Test
    fun unreadCountsAddUpAndReset() = runBlocking {
        // The chat row exists before the updates below change it.
        repo.ensureChatExists(LocalChat(chatId, "u2", "小红", "", "", ""))
        // The last argument adds to the unread count: 1 + 1 gives 2, and the later message "b"
        // becomes lastMessage.
        repo.updateChatLastMessage(chatId, "a", "2026-01-01 10:00:01", 1)
        repo.updateChatLastMessage(chatId, "b", "2026-01-01 10:00:02", 1)
        val chat = repo.getAllLocalChats().single()
        assertEquals(2, chat.unreadCount)
        assertEquals("b", chat.lastMessage)

        // syncUnreadCount sets the count instead of adding to it, so 2 becomes 0.
        repo.syncUnreadCount(chatId, 0)
        assertEquals(0, repo.getAllLocalChats().single().unreadCount)
    }
}
