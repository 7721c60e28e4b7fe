/*
 * A foreground service runs syncRound in a loop, sleeping three seconds after each round. Each
 * round pulls new private messages, group messages, recall events and friend requests through
 * UserRepository and stores them in LocalMessageRepository. Stored copies are then pushed into
 * per-conversation StateFlows that open chat screens collect. All shared state lives in the
 * companion object, so screens can call syncOnce, mark conversations read and edit flows without
 * the service running. syncMutex keeps the loop and syncOnce from overlapping. Per-user cursors in
 * SharedPreferences mark a first sync, which stores messages but neither counts unread nor
 * notifies.
 */
package com.renrorix.chatapp.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import com.renrorix.chatapp.App
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.data.local.deduplicateAndInsert
import com.renrorix.chatapp.data.local.entity.LocalChat
import com.renrorix.chatapp.data.local.entity.LocalGroupChat
import com.renrorix.chatapp.data.local.entity.LocalMessage
import com.renrorix.chatapp.data.local.toLocalMessage
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.notification.NotificationHelper
import com.renrorix.chatapp.ui.util.MessageFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.concurrent.ConcurrentHashMap

/**
 * 消息轮询前台服务
 * 每3秒从服务器增量同步单聊/群聊消息和撤回事件，写入本地数据库，
 * 推送到已打开会话的消息流；应用在后台时为新消息弹出通知。
 */
class MessagePollingService : Service() {

    /**
     * onDestroy cancels this scope, which ends the polling loop; the companion scope used by
     * syncOnce and markRead is never cancelled.
     */
    private val serviceScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Holds the running loop so that a repeated onStartCommand can see it is still active.
     */
    private var pollingJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // 以 startForegroundService 启动，须尽快调用 startForeground
        startForeground(NotificationHelper.NOTIFICATION_ID_SERVICE, NotificationHelper.getServiceNotification(this))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // 登录检查：只有在已登录且已同意协议的情况下才轮询
        if (!SessionManager.isLoggedIn() || !SessionManager.privacyAgreed) {
            // Removes the notification posted in onCreate before stopping. START_NOT_STICKY keeps
            // the system from recreating a service that would only stop again.
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        // 重复启动时不再开新的轮询循环
        if (pollingJob?.isActive != true) {
            pollingJob = serviceScope.launch {
                while (isActive) {
                    // The delay starts after the round ends, so a slow round pushes the next one
                    // back instead of overlapping it.
                    syncRound(applicationContext)
                    delay(POLL_INTERVAL_MS)
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed, and the login
        // check above then runs again.
        return START_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        serviceScope.cancel()
    }

    companion object {
        private const val TAG = "MessagePollingService"
        private const val POLL_INTERVAL_MS = 3000L
        private const val PREFS_NAME = "message_polling"

        // syncOnce 与标记已读使用的作用域
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        // 同一时间只跑一轮同步
        private val syncMutex = Mutex()

        // 会话/群 ID -> 该会话的消息流
        private val messageFlows = ConcurrentHashMap<String, MutableStateFlow<List<LocalMessage>>>()

        // 打开期间已标记已读的单聊 / 群聊
        private val markedReadChats = ConcurrentHashMap.newKeySet<String>()
        /**
         * While a conversation in these sets is being viewed, its new incoming messages are marked
         * read on the server and locally. Entries stay until clearChatMarkedRead or
         * clearGroupMarkedRead removes them.
         */
        private val markedReadGroups = ConcurrentHashMap.newKeySet<String>()

        @Volatile
        private var currentViewingChatId: String? = null

        // 在线状态监听（单一槽位）；同步数据不含在线状态，目前不会被调用
        @Volatile
        private var onlineStatusListener: ((String, String) -> Unit)? = null

        /**
         * Any exception from starting the service is logged and not rethrown.
         */
        fun startService(context: Context) {
            try {
                ContextCompat.startForegroundService(context, Intent(context, MessagePollingService::class.java))
            } catch (e: Exception) {
                Log.e(TAG, "启动消息轮询服务失败", e)
            }
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, MessagePollingService::class.java))
        }

        /** 立即同步一轮（不依赖服务是否在运行） */
        fun syncOnce(context: Context) {
            // Only the application context is captured, so the launched coroutine holds no screen.
            val appContext = context.applicationContext
            // If a round is already running, this one waits on syncMutex and runs right after it.
            scope.launch { syncRound(appContext) }
        }

        fun setCurrentViewingChatId(chatId: String?) {
            currentViewingChatId = chatId
        }

        /**
         * The single slot is replaced on each call, and passing null clears it.
         */
        fun setOnlineStatusListener(listener: ((String, String) -> Unit)?) {
            onlineStatusListener = listener
        }

        /** 把会话标记为已读：服务器与本地未读数同时清零 */
        fun markChatAsReadAndSync(chatId: String, isGroup: Boolean) {
            // An empty ID is ignored, so no blank entry is added and no server call is made.
            if (chatId.isEmpty()) return
            // The set is updated before the coroutine starts, so a sync round running at the same
            // time already treats the conversation as marked read.
            if (isGroup) markedReadGroups.add(chatId) else markedReadChats.add(chatId)
            scope.launch {
                try {
                    // Network or database exceptions are caught here so that they do not escape
                    // the coroutine.
                    markRead(LocalMessageRepository.getInstance(App.instance), chatId, isGroup)
                } catch (e: Exception) {
                    Log.e(TAG, "标记已读失败", e)
                }
            }
        }

        fun clearChatMarkedRead(chatId: String) {
            // This only affects later incoming messages; counts that were already cleared stay
            // cleared.
            markedReadChats.remove(chatId)
        }

        fun clearGroupMarkedRead(groupId: String) {
            markedReadGroups.remove(groupId)
        }

        // ==================== 消息流 ====================

        private fun flowFor(chatId: String): MutableStateFlow<List<LocalMessage>> =
            messageFlows.computeIfAbsent(chatId) { MutableStateFlow(emptyList()) }

        /**
         * Returns the same object that sync writes into. If no flow exists yet, an empty one is
         * created, and from then on storeMessages appends to it.
         */
        fun getChatMessagesFlow(chatId: String): StateFlow<List<LocalMessage>> = flowFor(chatId)

        fun initChatMessageFlow(chatId: String, messages: List<LocalMessage>) {
            // Replaces the whole list, so messages appended earlier by sync are lost unless they
            // are also in messages.
            flowFor(chatId).value = messages
        }

        /** 追加消息；同 ID 的消息已在流中时原位替换 */
        fun appendMessageToFlow(chatId: String, message: LocalMessage) {
            // update reruns the lambda if another thread changed the list in between. For the list
            // [a, b], a message with ID b gives [a, b'] and one with ID c gives [a, b, c].
            flowFor(chatId).update { list ->
                if (list.any { it.messageId == message.messageId }) {
                    list.map { if (it.messageId == message.messageId) message else it }
                } else {
                    list + message
                }
            }
        }

        fun updateMessageInFlow(chatId: String, messageId: String, transform: (LocalMessage) -> LocalMessage) {
            // Unlike flowFor, this never creates a flow, so for a conversation without a flow only
            // the database changes.
            messageFlows[chatId]?.update { list -> list.map { if (it.messageId == messageId) transform(it) else it } }
        }

        fun removeMessageFromFlow(chatId: String, messageId: String) {
            messageFlows[chatId]?.update { list -> list.filterNot { it.messageId == messageId } }
        }

        fun clearChatMessageFlow(chatId: String) {
            // The flow object is kept, so collectors stay attached.
            messageFlows[chatId]?.value = emptyList()
        }

        /** 清空所有消息流；流对象保留，已在收集的聊天页（如登录后立即打开的会话）仍能收到之后的消息 */
        fun clearAllFlows() {
            messageFlows.values.forEach { it.value = emptyList() }
        }

        // ==================== 同步 ====================

        private suspend fun syncRound(context: Context) {
            // Every path in the round, including the early return below, runs under the lock, so
            // at most one round runs at any moment.
            syncMutex.withLock {
                val userId = SessionManager.getUserId()
                if (userId.isNullOrEmpty() || !SessionManager.isLoggedIn()) return
                try {
                    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                    val repo = LocalMessageRepository.getInstance(context)
                    // Read once so that every conversation in this round uses the same foreground
                    // state.
                    val inForeground = App.instance.isAppInForeground
                    // 应用在后台时聊天页虽未销毁，但用户并没有在看
                    val viewingId = if (inForeground) currentViewingChatId else null

                    // 单聊消息
                    val chatKey = "last_sync_time_$userId"
                    // An empty cursor means this user has never synced; it reaches storeMessages
                    // as firstSync.
                    val chatAfter = prefs.getString(chatKey, "") ?: ""
                    val chatResult = UserRepository.syncMessages(chatAfter)
                    if (chatResult is Result.Success) {
                        val dtos = chatResult.data.messages
                        // Splits the batch by conversation. storeMessages gets the raw DTOs for
                        // the deduplicating insert and the converted messages for the comparison.
                        dtos.groupBy { it.chat_id }.forEach { (chatId, list) ->
                            storeMessages(context, repo, chatId, false, list, list.map { it.toLocalMessage(chatId) },
                                chatAfter.isEmpty(), viewingId, inForeground)
                        }
                        // The cursor moves to the largest send_time, compared as strings, and only
                        // ever forward. In the fixed "yyyy-MM-dd HH:mm:ss" form, string order
                        // matches time order.
                        dtos.maxOfOrNull { it.send_time }?.let {
                            if (it > chatAfter) prefs.edit().putString(chatKey, it).apply()
                        }
                    }

                    // 群消息
                    val groupKey = "last_group_sync_time_$userId"
                    val groupAfter = prefs.getString(groupKey, "") ?: ""
                    val groupResult = UserRepository.syncGroupMessages(groupAfter)
                    if (groupResult is Result.Success) {
                        val dtos = groupResult.data.messages
                        dtos.groupBy { it.group_id }.forEach { (groupId, list) ->
                            storeMessages(context, repo, groupId, true, list, list.map { it.toLocalMessage(groupId) },
                                groupAfter.isEmpty(), viewingId, inForeground)
                        }
                        dtos.maxOfOrNull { it.send_time }?.let {
                            if (it > groupAfter) prefs.edit().putString(groupKey, it).apply()
                        }
                    }

                    // 撤回事件
                    val recallKey = "last_recall_time_$userId"
                    val since = prefs.getString(recallKey, "") ?: ""
                    val recallResult = UserRepository.getRecallEvents(since)
                    if (recallResult is Result.Success) {
                        recallResult.data.forEach { event ->
                            repo.updateMessageRecalled(event.message_id, true)
                            updateMessageInFlow(event.chat_id, event.message_id) { it.copy(isRecalled = true) }
                        }
                        // The recall cursor advances the same way, using recall_time in place of
                        // send_time.
                        recallResult.data.maxOfOrNull { it.recall_time }?.let {
                            if (it > since) prefs.edit().putString(recallKey, it).apply()
                        }
                    }

                    // 好友申请：后台时为新的待处理申请发通知（首轮只记下已有的申请）
                    val requestsResult = UserRepository.listFriendRequests()
                    if (requestsResult is Result.Success) {
                        val seenKey = "seen_friend_requests_$userId"
                        // A null set means no earlier round has recorded requests for this user,
                        // so nothing is notified this time.
                        val seen = prefs.getStringSet(seenKey, null)
                        val pending = requestsResult.data.filter { it.status == "pending" }
                        // Foreground state is read again here rather than taken from inForeground,
                        // and only requests not seen in the last round are notified.
                        if (seen != null && !App.instance.isAppInForeground) pending.filter { it.id !in seen }.forEach { request ->
                            NotificationHelper.showNotification(context, NotificationHelper.NotificationData(
                                title = request.sender_name,
                                content = request.message.ifEmpty { "请求添加你为好友" },
                                type = NotificationHelper.NotificationType.FRIEND_REQUEST
                            ))
                        }
                        // The set is overwritten with the current pending IDs each round, so IDs
                        // that are no longer pending drop out.
                        prefs.edit().putStringSet(seenKey, pending.map { it.id }.toSet()).apply()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "同步消息失败", e)
                }
            }
        }

        /**
         * 保存一个会话本轮收到的消息，更新会话列表与消息流，必要时通知。
         * 首次同步（本用户还没有同步时间）只入库，不计未读也不通知。
         */
        private suspend fun storeMessages(
            context: Context,
            repo: LocalMessageRepository,
            chatId: String,
            isGroup: Boolean,
            dtos: List<Any>,
            incoming: List<LocalMessage>,
            firstSync: Boolean,
            viewingId: String?,
            inForeground: Boolean
        ) {
            // Messages without a conversation ID are skipped entirely.
            if (chatId.isEmpty()) return
            // These IDs are read before the insert so that messages that are new in this round can
            // be told apart afterwards.
            val existingIds = repo.messageDao.getMessagesByChatIdSync(chatId).map { it.messageId }.toSet()
            repo.deduplicateAndInsert(dtos, chatId)
            // 已清空、已删除的消息不会入库，以库中结果为准
            val stored = repo.getMessagesByChatId(chatId).associateBy { it.messageId }
            if (messageFlows.containsKey(chatId)) {
                // The stored copy is pushed, not the incoming one, and only into flows that
                // already exist.
                incoming.forEach { msg -> stored[msg.messageId]?.let { appendMessageToFlow(chatId, it) } }
            }
            // Example: incoming a, b and c, where a already existed and c was not stored, gives
            // newMessages [b].
            val newMessages = incoming
                .filter { it.messageId !in existingIds && it.messageId in stored }
                .sortedBy { it.sendTime }
            if (newMessages.isEmpty()) return

            val isViewing = chatId == viewingId
            val newIncoming = newMessages.filter { !it.isSelf }
            // Example: with two messages from others and one of my own, the delta is 2, or 0 if
            // the conversation is being viewed or this is the first sync.
            val unreadDelta = if (isViewing || firstSync) 0 else newIncoming.size
            val last = newMessages.last()
            // Group previews from others are prefixed with the sender's name, for example "Name:
            // [图片]".
            val lastPreview = if (isGroup && !last.isSelf) "${last.senderName}: ${preview(last)}" else preview(last)
            if (isGroup) {
                // A row with a blank name is ensured before the last-message update, so that the
                // update targets an existing group row.
                repo.ensureGroupChatExists(LocalGroupChat(groupId = chatId, groupName = "", lastMessage = "", lastTime = ""))
                repo.updateGroupChatLastMessage(chatId, lastPreview, last.sendTime, unreadDelta)
            } else {
                // Sender fields describe the other party only on incoming messages, so a
                // conversation row is ensured only when one exists; with only my own new messages,
                // just the update runs.
                newIncoming.firstOrNull()?.let {
                    repo.ensureChatExists(LocalChat(chatId = chatId, targetId = it.senderId, targetName = it.senderName,
                        targetAvatar = it.senderAvatar, lastMessage = "", lastTime = ""))
                }
                repo.updateChatLastMessage(chatId, lastPreview, last.sendTime, unreadDelta)
            }

            // 正在查看且已标记已读的会话：新消息同样标记已读
            if (isViewing && newIncoming.isNotEmpty() &&
                (if (isGroup) chatId in markedReadGroups else chatId in markedReadChats)) {
                // This runs at most once per round per conversation, whatever the number of
                // incoming messages.
                markRead(repo, chatId, isGroup)
            }

            // Notifications appear only in the background, never on the first sync, and only for
            // messages from others.
            if (inForeground || firstSync || newIncoming.isEmpty()) return
            if (isGroup) {
                // A missing group row counts as not muted.
                val group = repo.groupChatDao.getGroupChatById(chatId)
                if (group?.isMuted == true) return
                // The group remark is used first, then the group name; if both are empty or the
                // row is missing, the title is "群聊".
                val title = group?.remark?.ifEmpty { group.groupName }?.ifEmpty { null } ?: "群聊"
                newIncoming.forEach { msg ->
                    NotificationHelper.showNotification(context, NotificationHelper.NotificationData(
                        title = title,
                        content = "${msg.senderName}: ${preview(msg)}",
                        type = NotificationHelper.NotificationType.GROUP_MESSAGE,
                        groupId = chatId,
                        userId = msg.senderId
                    ))
                }
            } else {
                // A muted private conversation produces no notifications, although its unread
                // count was already raised above.
                if (repo.chatDao.getChatById(chatId)?.isMuted == true) return
                newIncoming.forEach { msg ->
                    NotificationHelper.showNotification(context, NotificationHelper.NotificationData(
                        title = msg.senderName,
                        content = preview(msg),
                        type = NotificationHelper.NotificationType.PRIVATE_MESSAGE,
                        chatId = chatId,
                        userId = msg.senderId
                    ))
                }
            }
        }

        /**
         * The server is told first, and then the local unread count is set to 0.
         */
        private suspend fun markRead(repo: LocalMessageRepository, chatId: String, isGroup: Boolean) {
            if (isGroup) {
                UserRepository.markGroupRead(chatId)
                repo.groupChatDao.syncUnreadCount(chatId, 0)
            } else {
                UserRepository.markChatRead(chatId)
                repo.syncUnreadCount(chatId, 0)
            }
        }

        /** 会话列表与通知中的消息预览 */
        private fun preview(msg: LocalMessage): String = when (msg.type) {
            "card" -> "[个人名片]"
            "emoji" -> "[表情]"
            "image" -> "[图片]"
            "video" -> "[视频]"
            "voice" -> "[语音]"
            "group_card" -> "[群聊]"
            "post_share" -> "[帖子]"
            else -> MessageFormat.formatPreview(msg.content)
        }
    }
}
