/*
 * Maps stored message rows to the domain Message and maps one-to-one and group DTOs to
 * LocalMessage rows, then puts Room DAOs, server list calls and media caching behind one
 * process-wide LocalMessageRepository. Type strings become MessageType values with TEXT as the
 * fallback, and a card payload is attached only for card, group_card or post_share rows with a
 * non-empty cardUserId. Clearing a chat deletes its rows, records a ClearedChat row, keeps the
 * deleted IDs in memory, blanks the preview and emits the chat ID on clearEvent. Voice files are
 * downloaded into the app's files directory, and video files are looked up there by message ID or
 * URL hash.
 */
package com.renrorix.chatapp.data.local

import android.content.Context
import com.renrorix.chatapp.data.CardMessage
import com.renrorix.chatapp.data.Message
import com.renrorix.chatapp.data.MessageType
import com.renrorix.chatapp.data.UploadStatus
import com.renrorix.chatapp.data.local.dao.ChatDao
import com.renrorix.chatapp.data.local.dao.ClearedChatDao
import com.renrorix.chatapp.data.local.dao.FriendDao
import com.renrorix.chatapp.data.local.dao.GroupChatDao
import com.renrorix.chatapp.data.local.dao.MessageDao
import com.renrorix.chatapp.data.local.entity.ClearedChat
import com.renrorix.chatapp.data.local.entity.LocalChat
import com.renrorix.chatapp.data.local.entity.LocalFriend
import com.renrorix.chatapp.data.local.entity.LocalGroupChat
import com.renrorix.chatapp.data.local.entity.LocalMessage
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.network.dto.ChatMessageDTO
import com.renrorix.chatapp.network.dto.FriendDTO
import com.renrorix.chatapp.network.dto.FriendRequestDTO
import com.renrorix.chatapp.network.dto.GroupConversationDTO
import com.renrorix.chatapp.network.dto.GroupInvitationDTO
import com.renrorix.chatapp.network.dto.GroupJoinRequestDTO
import com.renrorix.chatapp.network.dto.GroupMessageDTO
import com.renrorix.chatapp.ui.util.TimeFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/** Room实体 -> 领域模型 */
fun LocalMessage.toDomain() = Message(
    id = messageId,
    content = content,
    senderId = senderId,
    senderName = senderName,
    senderAvatar = senderAvatar,
    sendTime = sendTime,
    isSelf = isSelf,
    type = when (type) {
        "image" -> MessageType.IMAGE
        "voice" -> MessageType.VOICE
        "system" -> MessageType.SYSTEM
        "card" -> MessageType.CARD
        "group_card" -> MessageType.GROUP_CARD
        "video" -> MessageType.VIDEO
        "post_share" -> MessageType.POST_SHARE
        else -> MessageType.TEXT
    },
    isRecalled = isRecalled,
    recalledContent = recalledContent,
    isBurnAfterRead = isBurnAfterRead,
    isBurned = isBurned,
    localVoicePath = localVoicePath,
    localVideoPath = localVideoPath,
    localImagePath = localImagePath,
    cardMessage = if ((type == "card" || type == "group_card" || type == "post_share") && cardUserId.isNotEmpty())
        CardMessage(cardUserId, cardUserName, cardUserAvatar) else null,
    isBlocked = isBlocked,
    blockHint = blockHint,
    uploadStatus = when (uploadStatus) {
        "UPLOADING" -> UploadStatus.UPLOADING
        "FAILED" -> UploadStatus.FAILED
        else -> UploadStatus.NONE
    },
    uploadProgress = uploadProgress,
    uploadFailReason = uploadFailReason,
    localThumbnailPath = localThumbnailPath
)

/** Room实体列表 -> 领域模型列表 */
fun List<LocalMessage>.toDomainList() = map { it.toDomain() }

/** ChatMessageDTO -> LocalMessage（单聊消息入库） */
fun ChatMessageDTO.toLocalMessage(chatId: String) = LocalMessage(
    messageId = id,
    chatId = chatId,
    senderId = sender_id,
    senderName = sender_name,
    senderAvatar = sender_avatar,
    content = content,
    type = type,
    sendTime = send_time,
    isBurnAfterRead = is_burn_after_read,
    isBurned = is_burned,
    isRecalled = is_recalled,
    recalledContent = recalled_content,
    isSelf = is_self,
    cardUserId = card_user_id,
    cardUserName = card_user_name,
    cardUserAvatar = card_user_avatar
)

/** GroupMessageDTO -> LocalMessage（群消息入库） */
fun GroupMessageDTO.toLocalMessage(chatId: String) = LocalMessage(
    messageId = id,
    chatId = chatId,
    senderId = sender_id,
    senderName = sender_name,
    senderAvatar = sender_avatar,
    content = content,
    type = type,
    sendTime = send_time,
    isBurnAfterRead = is_burn_after_read,
    isBurned = is_burned,
    isRecalled = is_recalled,
    recalledContent = recalled_content,
    isSelf = is_self,
    cardUserId = card_user_id,
    cardUserName = card_user_name,
    cardUserAvatar = card_user_avatar
)

/**
 * 本地消息仓库：会话、消息、好友、群聊的本地持久化（Room），以及语音/视频的本地缓存。
 *
 * DAO 每次都从 [AppDatabase.getInstance] 取，切换用户后自动指向新用户的数据库。
 */
class LocalMessageRepository private constructor(context: Context) {

    // Only the application context is kept, so the singleton does not hold on to an Activity
    // passed to getInstance.
    private val appContext: Context = context.applicationContext

    // 后台任务（如取消清空标记）使用的作用域
    private val repoScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Resolved again on every access rather than stored, so each DAO getter below goes through
    // AppDatabase.getInstance each time; a caller that keeps a DAO in its own variable across
    // switchUser keeps the one it got earlier.
    private val db: AppDatabase get() = AppDatabase.getInstance(appContext)

    val chatDao: ChatDao get() = db.chatDao()
    val messageDao: MessageDao get() = db.messageDao()
    val friendDao: FriendDao get() = db.friendDao()
    val groupChatDao: GroupChatDao get() = db.groupChatDao()
    val clearedChatDao: ClearedChatDao get() = db.clearedChatDao()

    // 媒体文件下载用
    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // 清空聊天记录事件，携带被清空的会话 ID
    private val _clearEvent = MutableSharedFlow<String>(extraBufferCapacity = 16)
    // Read-only view of _clearEvent; with no replay, only collectors active at emit time receive a
    // cleared chat ID, and up to 16 pending IDs are buffered for slow collectors before emit
    // suspends.
    val clearEvent: SharedFlow<String> = _clearEvent

    // 清空时本地已有的消息 ID（chatId -> 消息 ID），同步时不再插入
    private val clearedMessageIds = ConcurrentHashMap<String, Set<String>>()

    // ==================== 用户与数据库 ====================

    /** 切换到指定用户的数据库 */
    suspend fun switchUser(userId: String) = withContext(Dispatchers.IO) {
        // The in-memory snapshots belong to the previous user's chats, so they are dropped before
        // the database is switched.
        clearedMessageIds.clear()
        AppDatabase.switchUser(appContext, userId)
    }

    /** 清空当前数据库中的全部数据 */
    suspend fun clearDb() {
        // Dropped first so no snapshot of cleared messages outlives the tables being wiped.
        clearedMessageIds.clear()
        messageDao.deleteAllMessages()
        chatDao.deleteAllChats()
        friendDao.deleteAllFriends()
        groupChatDao.deleteAllGroupChats()
        // cleared_chats is emptied too, so afterwards isChatCleared is false and getBaselineTime
        // returns null for every chat.
        clearedChatDao.deleteAll()
    }

    // ==================== 消息 ====================

    suspend fun insertMessage(message: LocalMessage) = messageDao.insertMessage(message)

    /** 会话的本地消息（不含已删除的） */
    suspend fun getMessagesByChatId(chatId: String): List<LocalMessage> =
        messageDao.getMessagesByChatIdSync(chatId).filter { !it.isDeleted }

    /** 从数据库中彻底删除 */
    suspend fun physicalDeleteMessageById(messageId: String) = messageDao.deleteMessageById(messageId)

    /** 软删除：保留记录并标记已删除，同步时不会恢复 */
    suspend fun softDeleteMessageById(messageId: String) = messageDao.markMessageDeleted(messageId)

    // Same marking as softDeleteMessageById for a batch: rows get isDeleted, isRecalled and
    // content '/delete', and getMessagesByChatId then filters them out.
    suspend fun softDeleteMessagesByIds(messageIds: List<String>) = messageDao.markMessagesDeleted(messageIds)

    // Removes rows outright, unlike softDeleteMessagesByIds, so a later insertMessage with the
    // same ID adds the message back.
    suspend fun deleteMessages(messageIds: List<String>) = messageDao.deleteMessagesByIds(messageIds)

    suspend fun updateMessageRecalled(messageId: String, isRecalled: Boolean) =
        messageDao.updateMessageRecalled(messageId, isRecalled)

    // Same DAO update as markBurnMessageRead, but the caller can also set the flag back to false.
    suspend fun updateLocalBurned(messageId: String, isBurned: Boolean) =
        messageDao.updateMessageBurned(messageId, isBurned)

    /** 阅后即焚消息看完后在本地标记为已焚毁 */
    suspend fun markBurnMessageRead(messageId: String) = messageDao.updateMessageBurned(messageId, true)

    suspend fun updateMessageUploadStatus(messageId: String, status: String) =
        messageDao.updateMessageUploadStatus(messageId, status)

    suspend fun updateMessageUploadProgress(messageId: String, progress: Float) =
        messageDao.updateMessageUploadProgress(messageId, progress)

    // Sets uploadStatus to FAILED and stores the reason in one update, so no separate
    // updateMessageUploadStatus call is needed.
    suspend fun updateMessageUploadFailed(messageId: String, reason: String) =
        messageDao.updateMessageUploadFailed(messageId, reason)

    /** 用服务器返回的消息替换本地占位消息 */
    suspend fun replacePendingMessageWithServer(pendingMessageId: String, serverMessage: LocalMessage) {
        // The server row is written first, so at every point one of the two copies exists.
        messageDao.insertMessage(serverMessage)
        // When the server kept the pending ID, the insert has already replaced that row, and
        // deleting by the ID would remove the server copy.
        if (pendingMessageId != serverMessage.messageId) {
            messageDao.deleteMessageById(pendingMessageId)
        }
    }

    // ==================== 清空聊天记录 ====================

    /** 清空单聊的本地消息，并记录清空时间 */
    suspend fun deleteMessagesByChatId(chatId: String) {
        // The messages are snapshotted and deleted before the preview is blanked and collectors
        // are told.
        markChatCleared(chatId)
        // An empty lastMessageTime makes getAllChats sort this chat after the chats that have
        // messages, within its pinned or unpinned tier.
        chatDao.clearChatLastMessage(chatId)
        _clearEvent.emit(chatId)
    }

    /** 清空群聊的本地消息，并记录清空时间 */
    suspend fun deleteGroupMessagesByGroupId(groupId: String) {
        // Same steps as deleteMessagesByChatId; a group's messages are looked up with the group ID
        // as their chatId.
        markChatCleared(groupId)
        groupChatDao.clearGroupChatLastMessage(groupId)
        _clearEvent.emit(groupId)
    }

    // Shared by both clear paths; the chat ID keys the message rows, the in-memory snapshot and
    // the cleared_chats row alike.
    private suspend fun markChatCleared(chatId: String) {
        // The IDs must be read before the delete on the next line; in the other order the snapshot
        // would be empty and getClearedMessageIds would return nothing for this chat. A second
        // clear replaces the earlier set instead of merging with it.
        clearedMessageIds[chatId] = messageDao.getMessagesByChatIdSync(chatId).map { it.messageId }.toSet()
        messageDao.deleteMessagesByChatId(chatId)
        // Inserts replace on conflict, so clearing the same chat again overwrites its earlier
        // record.
        clearedChatDao.insertClearedChat(ClearedChat(chatId))
    }

    /** 取消会话的清空标记（清空后又发送新消息时调用） */
    fun unmarkChatCleared(chatId: String) {
        // Runs on repoScope and returns before the row is deleted, so an isChatCleared call made
        // right after may still return true. The in-memory ID snapshot for the chat is left in
        // place.
        repoScope.launch { clearedChatDao.deleteClearedChat(chatId) }
    }

    // Loads every cleared chat ID and tests membership in that list; an empty table gives false.
    suspend fun isChatCleared(chatId: String): Boolean = chatId in clearedChatDao.getAllClearedChatIds()

    /** 清空时间（与 sendTime 同格式），未清空时为 null */
    suspend fun getBaselineTime(chatId: String): String? =
        clearedChatDao.getAllClearedChats().find { it.chatId == chatId }?.let { TimeFormat.fromTimestamp(it.clearedAt) }

    // Empty when the chat has not been cleared since the last switchUser or clearDb, or since the
    // process started, because the map lives only in memory.
    fun getClearedMessageIds(chatId: String): Set<String> = clearedMessageIds[chatId] ?: emptySet()

    // ==================== 单聊会话 ====================

    suspend fun getAllLocalChats(): List<LocalChat> = chatDao.getAllChats()

    suspend fun getAllLocalChatsIncludeHidden(): List<LocalChat> = chatDao.getAllChatsIncludeHidden()

    /** 会话不存在时插入，已存在时保持不变 */
    suspend fun ensureChatExists(chat: LocalChat) {
        // Checks first because insertChat replaces on conflict and would overwrite an existing
        // chat's stored preview, unread count, pin and mute with the passed values.
        if (chatDao.getChatById(chat.chatId) == null) {
            chatDao.insertChat(chat)
        }
    }

    // unreadDelta may be negative and the query clamps at zero: a count of 2 with delta -5 gives
    // 0, and with delta 3 gives 5. It also makes a hidden chat visible again.
    suspend fun updateChatLastMessage(chatId: String, lastMessage: String, lastTime: String, unreadDelta: Int) =
        chatDao.updateChatLastMessage(chatId, lastMessage, lastTime, unreadDelta)

    // Overwrites the count with the given value, unlike updateChatLastMessage, which adds a delta.
    suspend fun syncUnreadCount(chatId: String, unreadCount: Int) = chatDao.syncUnreadCount(chatId, unreadCount)

    suspend fun updateChatPin(chatId: String, isPinned: Boolean) = chatDao.updateChatPin(chatId, isPinned)

    // The DAO stores this flag in the isBlocked column.
    suspend fun updateChatMute(chatId: String, isMuted: Boolean) = chatDao.updateChatMute(chatId, isMuted)

    /** 删除与该用户的单聊会话及其消息 */
    suspend fun deleteChatByTargetId(targetId: String) {
        // Falls back to targetId as the chat ID when no row has that target, so messages stored
        // under the peer's ID are still removed.
        val chatId = chatDao.getChatIdByTargetId(targetId) ?: targetId
        messageDao.deleteMessagesByChatId(chatId)
        // Messages go first, then the chat row; deleting by chatId removes the row even when
        // chatId differs from targetId, unlike ChatDao.deleteChatByTargetId.
        chatDao.deleteChat(chatId)
    }

    // ==================== 群聊会话 ====================

    suspend fun getAllLocalGroupChats(): List<LocalGroupChat> = groupChatDao.getAllGroupChats()

    /** 所有群（包括隐藏的） */
    suspend fun getAllLocalGroups(): List<LocalGroupChat> = groupChatDao.getAllGroupChatsIncludeHidden()

    /** 群会话不存在时插入，已存在时保持不变 */
    suspend fun ensureGroupChatExists(groupChat: LocalGroupChat) {
        // Same check-before-insert as ensureChatExists, so an existing group row stays untouched.
        if (groupChatDao.getGroupChatById(groupChat.groupId) == null) {
            groupChatDao.insertGroupChat(groupChat)
        }
    }

    // Same clamped delta and unhiding as updateChatLastMessage, applied to local_group_chats.
    suspend fun updateGroupChatLastMessage(groupId: String, lastMessage: String, lastTime: String, unreadDelta: Int) =
        groupChatDao.updateGroupChatLastMessage(groupId, lastMessage, lastTime, unreadDelta)

    suspend fun updateGroupChatPin(groupId: String, isPinned: Boolean) = groupChatDao.updateGroupPin(groupId, isPinned)

    // Stored in isBlocked, so muted groups drop out of getUnmutedTotalUnreadCount.
    suspend fun updateGroupChatMute(groupId: String, isMuted: Boolean) = groupChatDao.updateGroupMute(groupId, isMuted)

    // Name, member count and remark are overwritten together, so callers must pass all three.
    suspend fun updateGroupChatInfo(groupId: String, groupName: String, memberCount: Int, remark: String) =
        groupChatDao.updateGroupChatInfo(groupId, groupName, memberCount, remark)

    // Removes only the group row; messages stored under this group ID stay in local_messages.
    suspend fun deleteGroupChat(groupId: String) = groupChatDao.deleteGroupChat(groupId)

    /** 入群验证开关只保存在服务器，token 由请求拦截器附带 */
    suspend fun updateGroupVerifyJoin(token: String, groupId: String, isVerifyJoin: Boolean): Result<Unit> =
        UserRepository.updateGroupVerifyJoin(groupId, isVerifyJoin)

    // ==================== 好友 ====================

    suspend fun getAllLocalFriends(): List<LocalFriend> = friendDao.getAllFriends()

    suspend fun updateFriendStatus(friendId: String, status: String) = friendDao.updateFriendStatus(friendId, status)

    /** 从服务器获取好友列表，成功时覆盖本地好友表 */
    suspend fun getAllFriends(): kotlin.Result<List<FriendDTO>> {
        // Converts the network Result so callers get a kotlin.Result; an error keeps only its
        // message.
        val result = UserRepository.listContacts().toKotlinResult()
        // Only a success rewrites the local table: a failure leaves the cached friends as they
        // were, while a successful empty list empties the table.
        result.getOrNull()?.let { friends ->
            friendDao.deleteAllFriends()
            // Deleting then inserting replaces the whole set, so friends that are absent from the
            // server list also disappear locally.
            friendDao.insertFriends(friends.map {
                LocalFriend(id = it.id, name = it.name, avatar = it.avatar, remark = it.remark, phone = it.phone, status = it.status)
            })
        }
        // The DTO list is returned as received, not the rows read back from Room.
        return result
    }

    // These four calls pass through to the server and do not touch Room.
    suspend fun getFriendRequests(): kotlin.Result<List<FriendRequestDTO>> =
        UserRepository.listFriendRequests().toKotlinResult()

    suspend fun getGroupInvitations(): kotlin.Result<List<GroupInvitationDTO>> =
        UserRepository.listGroupInvitations().toKotlinResult()

    suspend fun getGroupJoinRequests(): kotlin.Result<List<GroupJoinRequestDTO>> =
        UserRepository.listAllGroupJoinRequests().toKotlinResult()

    suspend fun getAllGroups(): kotlin.Result<List<GroupConversationDTO>> =
        UserRepository.listAllGroups().toKotlinResult()

    // The error branch wraps its message in a plain Exception; nothing else from the network error
    // is carried over.
    private fun <T> Result<T>.toKotlinResult(): kotlin.Result<T> = when (this) {
        is Result.Success -> kotlin.Result.success(data)
        is Result.Error -> kotlin.Result.failure(Exception(message))
    }

    // ==================== 媒体缓存 ====================

    /** 视频缓存文件：files/videos/{id}{ext} */
    fun getVideoFile(id: String, ext: String): File {
        // ext is appended as given, so it must include its dot: id 42 with .mp4 gives
        // videos/42.mp4.
        val dir = File(appContext.filesDir, "videos")
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "$id$ext")
    }

    /** 下载语音到本地（已下载则直接返回），失败返回 null */
    suspend fun downloadVoiceIfNeeded(messageId: String, url: String): String? = withContext(Dispatchers.IO) {
        // Extension comes from the URL's last path segment with the query removed:
        // media/ab.amr?t=1 gives amr, and a segment without a dot falls back to m4a.
        val ext = url.substringBefore("?").substringAfterLast('/').substringAfterLast('.', "m4a")
        val dir = File(appContext.filesDir, "voices")
        if (!dir.exists()) dir.mkdirs()
        val out = File(dir, "$messageId.$ext")
        // A non-empty file counts as already downloaded, so a repeat call skips both the network
        // and the database update.
        if (out.exists() && out.length() > 0) return@withContext out.absolutePath
        try {
            val resp = okHttpClient.newCall(Request.Builder().url(url).build()).execute()
            resp.use {
                // A non-success response returns null before the output file is opened, so nothing
                // is written; returning from inside use still closes the response.
                if (!it.isSuccessful) return@withContext null
                val body = it.body ?: return@withContext null
                // Streams the body straight into the file without holding it all in memory.
                body.byteStream().use { input -> FileOutputStream(out).use { output -> input.copyTo(output) } }
            }
            // The path is saved only after the copy completes, so this method never records a file
            // that is still being written.
            messageDao.updateLocalVoicePath(messageId, out.absolutePath)
            out.absolutePath
        } catch (e: Exception) {
            e.printStackTrace()
            // Removes a partly written file, so the next call downloads again instead of treating
            // a short file as cached.
            out.delete()
            null
        }
    }

    /** 按视频地址取本地缓存（没有则下载），失败返回 null */
    suspend fun getCachedVideoPath(url: String): String? = withContext(Dispatchers.IO) {
        // An empty URL returns null without hashing or touching the network.
        if (url.isEmpty()) return@withContext null
        // MD5 of the URL bytes as lowercase hex, 32 characters, so the same URL always maps to the
        // same cache ID and any change to the URL, query included, gives a different one.
        val key = MessageDigest.getInstance("MD5").digest(url.toByteArray())
            .joinToString("") { "%02x".format(it) }
        // The URL and the derived ID go to downloadVideoIfNeeded, whose result is returned
        // unchanged.
        downloadVideoIfNeeded(url, "url_$key")
    }

    companion object {
        @Volatile
        private var INSTANCE: LocalMessageRepository? = null

        fun getInstance(context: Context): LocalMessageRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: LocalMessageRepository(context).also { INSTANCE = it }
            }
    }
}
