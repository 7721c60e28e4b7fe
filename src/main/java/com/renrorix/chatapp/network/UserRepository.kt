/*
 * Gives the rest of the app one coroutine entry point for server calls on accounts, chats, groups,
 * friends, posts, membership, payment and customer service. Each suspend method either switches to
 * Dispatchers.IO itself or calls one that does, then hands its arguments to the matching ...Action
 * function and returns its Result. Besides these wrappers, it keeps a small SharedPreferences
 * cache of agreement text. It also has a request-body wrapper that reports upload progress as a
 * 0..1 fraction, and helpers that turn error JSON bodies and network exceptions into readable
 * messages and counts. The only state it holds is the ApiService reference and the lazily opened
 * agreement preferences.
 */
package com.renrorix.chatapp.network

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renrorix.chatapp.App
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.network.dto.AdminChatDTO
import com.renrorix.chatapp.network.dto.AdminGroupDTO
import com.renrorix.chatapp.network.dto.AdminMessageDTO
import com.renrorix.chatapp.network.dto.AdminUserListResponse
import com.renrorix.chatapp.network.dto.AgreementDTO
import com.renrorix.chatapp.network.dto.BlacklistCheckDTO
import com.renrorix.chatapp.network.dto.BlacklistUserDTO
import com.renrorix.chatapp.network.dto.ChatConversationDTO
import com.renrorix.chatapp.network.dto.ChatMessageDTO
import com.renrorix.chatapp.network.dto.ChatMessageListResponse
import com.renrorix.chatapp.network.dto.CheckContactsResult
import com.renrorix.chatapp.network.dto.CreateGroupResultDTO
import com.renrorix.chatapp.network.dto.FriendDTO
import com.renrorix.chatapp.network.dto.FriendRequestDTO
import com.renrorix.chatapp.network.dto.FriendSettingDTO
import com.renrorix.chatapp.network.dto.GroupConversationDTO
import com.renrorix.chatapp.network.dto.GroupDetailDTO
import com.renrorix.chatapp.network.dto.GroupInvitationDTO
import com.renrorix.chatapp.network.dto.GroupJoinRequestDTO
import com.renrorix.chatapp.network.dto.GroupMessageDTO
import com.renrorix.chatapp.network.dto.GroupSearchDTO
import com.renrorix.chatapp.network.dto.InvitationStatsDTO
import com.renrorix.chatapp.network.dto.JoinGroupResult
import com.renrorix.chatapp.network.dto.LikeResultDTO
import com.renrorix.chatapp.network.dto.MembershipDTO
import com.renrorix.chatapp.network.dto.MyCommentListResponse
import com.renrorix.chatapp.network.dto.NearbyUserDTO
import com.renrorix.chatapp.network.dto.OrderDTO
import com.renrorix.chatapp.network.dto.OutgoingFriendRequestDTO
import com.renrorix.chatapp.network.dto.PayResultDTO
import com.renrorix.chatapp.network.dto.PostCommentDTO
import com.renrorix.chatapp.network.dto.PostDTO
import com.renrorix.chatapp.network.dto.PostDetailDTO
import com.renrorix.chatapp.network.dto.PostListResponse
import com.renrorix.chatapp.network.dto.RecallEventDTO
import com.renrorix.chatapp.network.dto.RecallMessageResponse
import com.renrorix.chatapp.network.dto.ServiceChatMessageDTO
import com.renrorix.chatapp.network.dto.SyncGroupMessagesDTO
import com.renrorix.chatapp.network.dto.SyncMessagesDTO
import com.renrorix.chatapp.network.dto.UserDTO
import com.renrorix.chatapp.network.dto.UserSettingDTO
import com.renrorix.chatapp.network.dto.VersionInfoDTO
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Sink
import okio.buffer

object UserRepository {
    // 复用 ApiClient 中的 ApiService
    internal val api: ApiService = ApiClient.apiService

    // ── 认证 ──

    suspend fun register(name: String, phone: String, code: String, password: String, inviterId: String = ""): Result<User> = withContext(Dispatchers.IO) {
        // The inviterId default of an empty string is passed through unchanged, so callers without
        // an inviter still reach registerAction with all five arguments.
        registerAction(name, phone, code, password, inviterId)
    }

    suspend fun login(account: String, password: String, isIdLogin: Boolean = false): Result<User> = withContext(Dispatchers.IO) {
        // loginAction takes the isIdLogin flag first, ahead of account and password, so this call
        // reorders the arguments; keep that order if either signature changes.
        loginAction(isIdLogin, account, password)
    }

    suspend fun getProfile(): Result<User> = withContext(Dispatchers.IO) {
        getProfileAction()
    }

    suspend fun getFriends(): Result<List<User>> = withContext(Dispatchers.IO) {
        // Returns domain User objects, while listContacts further down returns FriendDTO; the two
        // reach different actions.
        getFriendsAction()
    }

    suspend fun updateProfile(name: String? = null, avatar: String? = null, signature: String? = null, age: Int? = null, gender: String? = null, region: String? = null): Result<User> = withContext(Dispatchers.IO) {
        // Every field defaults to null and all six are forwarded as given, so a caller can pass
        // only the fields it changes.
        updateProfileAction(name, avatar, signature, age, gender, region)
    }

    suspend fun updateProfileWithAvatar(filePart: MultipartBody.Part): Result<User> = withContext(Dispatchers.IO) {
        // Takes a multipart part that is already built, so the caller handles reading the file and
        // naming the part; nothing here wraps it for progress.
        updateProfileWithAvatarAction(filePart)
    }

    // ── 文件上传 ──

    private suspend fun uploadToOSS(
        file: File,
        type: String,
        isGroup: Boolean = false,
        onProgress: ((Float) -> Unit)? = null,
        scopeOverride: String? = null,   // explicit scope override (e.g. "kefu")
        chatId: String = ""              // chat/group ID
    ): Result<String> = withContext(Dispatchers.IO) {
        // uploadToOSSAction receives scopeOverride third and onProgress last, a different order
        // from this method's parameters. Every helper from uploadAvatar to uploadKefuVideo except
        // uploadVoice funnels through here, so changing this call affects avatar, image, video and
        // kefu uploads together.
        uploadToOSSAction(file, type, scopeOverride, isGroup, chatId, onProgress)
    }

    /**
     * Avatars use all the defaults: not a group upload, no progress callback, no scope override
     * and an empty chatId.
     */
    suspend fun uploadAvatar(file: File): Result<String> = uploadToOSS(file, "avatar")
    /**
     * chatId is passed by name because the positional slot after isGroup is onProgress; image
     * uploads report no progress.
     */
    suspend fun uploadImage(file: File, isGroup: Boolean = false, chatId: String = ""): Result<String> = uploadToOSS(file, "image", isGroup, chatId = chatId)
    /**
     * Voice skips uploadToOSS and goes to uploadMessageVoice, so the duration travels with the
     * file; unlike image and video it takes no chatId.
     */
    suspend fun uploadVoice(file: File, duration: Int, isGroup: Boolean = false): Result<String> = uploadMessageVoice(file, duration, isGroup)
    /**
     * Of the non-kefu helpers, only this one exposes onProgress, and it hands the callback
     * straight down to uploadToOSSAction.
     */
    suspend fun uploadVideo(file: File, isGroup: Boolean = false, onProgress: ((Float) -> Unit)? = null, chatId: String = ""): Result<String> = uploadToOSS(file, "video", isGroup, onProgress, chatId = chatId)
    // ── 客服文件上传（用于发送到客服聊天窗口的图片/视频） ──
    suspend fun uploadKefuImage(file: File): Result<String> = uploadToOSS(file, "image", scopeOverride = "kefu")
    /**
     * The kefu helpers match uploadImage(file) and uploadVideo(file) with their defaults, except
     * for scopeOverride set to "kefu".
     */
    suspend fun uploadKefuVideo(file: File, onProgress: ((Float) -> Unit)? = null): Result<String> = uploadToOSS(file, "video", onProgress = onProgress, scopeOverride = "kefu")

    // 请求体包装：每写入一段字节回调一次进度
    private class CountingSink(delegate: Sink, private val totalSize: Long, private val onProgress: (Float) -> Unit) : ForwardingSink(delegate) {
        // The count belongs to this instance only. ProgressRequestBody builds a new CountingSink
        // on every writeTo, so a body written twice, for example on a retry, starts again from
        // zero.
        private var bytesWritten = 0L
        override fun write(source: Buffer, byteCount: Long) {
            // Bytes are forwarded before they are counted, so reported progress never runs ahead
            // of what the delegate accepted. A write that throws leaves both the count and the
            // callback untouched.
            super.write(source, byteCount)
            bytesWritten += byteCount
            // Example: with totalSize 4,000,000 and writes of 8,192 bytes, the first write reports
            // 0.002048 and the last reports 1.0. The clamp keeps the value within 0..1 when
            // totalSize understates the real size. With totalSize 0, any positive write divides to
            // Infinity, which clamps to 1.
            onProgress((bytesWritten.toFloat() / totalSize).coerceIn(0f, 1f))
        }
    }
    /**
     * Wraps an existing RequestBody so its bytes pass through a CountingSink while being written.
     * The delegate supplies the content and media type; this class supplies the length and the
     * progress hook. onProgress runs inside writeTo, on whatever thread writes the body, so UI
     * updates need to be posted by the caller.
     */
    internal class ProgressRequestBody(private val delegate: RequestBody, private val totalSize: Long, private val onProgress: (Float) -> Unit) : RequestBody() {
        override fun contentType(): MediaType? = delegate.contentType()
        /**
         * Reports the caller's totalSize instead of delegate.contentLength(). totalSize must
         * therefore equal the bytes the delegate writes, since it is both the declared length and
         * the progress denominator.
         */
        override fun contentLength(): Long = totalSize
        override fun writeTo(sink: BufferedSink) {
            // A fresh counter per call keeps progress from adding up across repeated writes of the
            // same body.
            val progressSink = CountingSink(sink, totalSize, onProgress)
            // The delegate writes into a buffer placed in front of the counter, so onProgress
            // fires once per chunk the buffer emits rather than once per small write.
            val bufferedSink = progressSink.buffer()
            delegate.writeTo(bufferedSink)
            // Flush pushes the last buffered bytes through the counter into OkHttp's sink. Without
            // it, the final partial chunk could stay in the buffer and progress would stop short
            // of 1. The sink is flushed, not closed, because closing would also close the sink
            // OkHttp passed in.
            bufferedSink.flush()
        }
    }

    // ── 消息媒体上传 ──

    private suspend fun uploadMessageImage(file: File, isGroup: Boolean): Result<String> = withContext(Dispatchers.IO) {
        uploadMessageImageAction(file, isGroup)
    }

    /**
     * uploadVoice's duration arrives here as durationSec and is passed between the file and the
     * group flag.
     */
    private suspend fun uploadMessageVoice(file: File, durationSec: Int, isGroup: Boolean): Result<String> = withContext(Dispatchers.IO) {
        uploadMessageVoiceAction(file, durationSec, isGroup)
    }

    private suspend fun uploadMessageVideo(file: File, isGroup: Boolean, onProgress: ((Float) -> Unit)? = null): Result<String> = withContext(Dispatchers.IO) {
        uploadMessageVideoAction(file, onProgress, isGroup)
    }

    suspend fun logout(): Result<Unit> = withContext(Dispatchers.IO) {
        // This is the server-side logout. clearSessionLocalOnly below only clears SessionManager
        // and makes no network call.
        logoutAction()
    }

    /** 仅清本地会话，同步立即完成 */
    fun clearSessionLocalOnly() {
        // Not a suspend function and makes no request, so it returns at once and works with no
        // network at all.
        SessionManager.clear()
    }

    suspend fun deleteAccount(password: String): Result<Unit> = withContext(Dispatchers.IO) {
        deleteAccountAction(password)
    }

    // ── 投诉 ──
    suspend fun createComplaint(
        category: String, targetType: String, targetId: String?,
        description: String, contact: String?, images: List<String>?
    ): Result<Long> = withContext(Dispatchers.IO) {
        // targetId, contact and images may be null and are forwarded unchanged, so callers choose
        // between null and empty values themselves.
        createComplaintAction(category, targetType, targetId, description, contact, images)
    }

    // =====================
    // 找回密码
    // =====================

    suspend fun sendSmsCode(phone: String, type: String): Result<Unit> = withContext(Dispatchers.IO) {
        // type is forwarded untouched; nothing here checks it against a fixed set of values.
        sendSmsCodeAction(phone, type)
    }

    suspend fun resetPassword(phone: String, code: String, newPassword: String): Result<Unit> = withContext(Dispatchers.IO) {
        resetPasswordAction(phone, code, newPassword)
    }

    // =====================
    // 协议
    // =====================
    private val agreementPrefs: SharedPreferences by lazy { App.instance.getSharedPreferences("agreement_cache", android.content.Context.MODE_PRIVATE) }
    /**
     * Each agreement is stored as two entries whose keys join a prefix with the agreement key. For
     * example, key "privacy" is kept under agreement_title_privacy and agreement_content_privacy.
     */
    private const val KEY_AGREEMENT_TITLE = "agreement_title_"
    private const val KEY_AGREEMENT_CONTENT = "agreement_content_"

    /** 从本地缓存读协议（离线可用），返回 null 表示无缓存 */
    fun getCachedAgreement(key: String): AgreementDTO? {
        // Returns null unless both the title and content entries exist; a missing title returns
        // early before the content is read.
        val title = agreementPrefs.getString(KEY_AGREEMENT_TITLE + key, null) ?: return null
        val content = agreementPrefs.getString(KEY_AGREEMENT_CONTENT + key, null) ?: return null
        // The key passed in becomes the AgreementDTO's first field, so a cached entry comes back
        // under the same key it was stored with.
        return AgreementDTO(key, title, content)
    }

    /** 存本地缓存 */
    fun cacheAgreement(key: String, title: String, content: String) {
        // Both entries go into one editor and a single apply, so they land together in memory and
        // getCachedAgreement sees them at once. apply writes them to disk in the background.
        agreementPrefs.edit()
            .putString(KEY_AGREEMENT_TITLE + key, title)
            .putString(KEY_AGREEMENT_CONTENT + key, content)
            .apply()
    }

    /** 从服务端获取协议 */
    suspend fun getAgreement(key: String): Result<AgreementDTO> = withContext(Dispatchers.IO) {
        // This wrapper does not touch agreementPrefs. In this object, the local cache is written
        // only through cacheAgreement, so a caller wanting offline access stores the returned
        // title and content there.
        getAgreementAction(key)
    }

    // =====================
    // 账号安全（修改密码 / 手机 / 邮箱）
    // =====================

    suspend fun changePassword(oldPassword: String, newPassword: String): Result<Unit> = withContext(Dispatchers.IO) {
        changePasswordAction(oldPassword, newPassword)
    }

    suspend fun updatePhone(newPhone: String, code: String): Result<Unit> = withContext(Dispatchers.IO) {
        updatePhoneAction(newPhone, code)
    }

    suspend fun updateEmail(email: String): Result<Unit> = withContext(Dispatchers.IO) {
        updateEmailAction(email)
    }

    /** 从后端 error JSON 体中解码可读 message */
    internal fun parseError(errorBody: String?): String? {
        // Gson returns null for a null body, and calling has on that null throws. Both a null body
        // and one that is not JSON therefore end in the catch and yield null.
        return try {
            val obj = Gson().fromJson(errorBody, JsonObject::class.java)
            when {
                // error takes priority over message, and a JSON null in either is treated as
                // absent. Example: {"error":null,"message":"expired"} yields "expired", and
                // {"error":"bad code","message":"x"} yields "bad code".
                obj.has("error") && !obj.get("error").isJsonNull -> obj.get("error").asString
                // If error holds a JSON object, asString throws and the catch returns null without
                // trying message.
                obj.has("message") && !obj.get("message").isJsonNull -> obj.get("message").asString
                else -> null
            }
        } catch (_: Exception) {
            null
        }
    }

    /** 从后端 error JSON 体中解码 remaining（剩余尝试次数） */
    internal fun parseRemaining(errorBody: String?): Int {
        return try {
            val obj = Gson().fromJson(errorBody, JsonObject::class.java)
            // -1 means there is no count. It is returned when remaining is absent, null or not a
            // number, or when the body is not JSON. Example: {"remaining":2} gives 2, and
            // {"error":"x"} gives -1.
            if (obj.has("remaining")) obj.get("remaining").asInt else -1
        } catch (_: Exception) {
            -1
        }
    }

    /** 网络异常转为友好提示 */
    internal fun handleNetworkError(e: Exception): String {
        // Branch order matters. SSLHandshakeException extends SSLException, and every exception
        // type above IOException is itself an IOException, so moving IOException higher would hide
        // the more specific messages.
        return when (e) {
            is UnknownHostException -> "网络连接失败，请检查网络设置"
            is ConnectException -> "无法连接到服务器，请稍后重试"
            is SocketTimeoutException -> "网络请求超时，请检查网络或稍后重试"
            is SSLHandshakeException -> "证书验证失败，请检查系统时间或网络设置"
            is SSLException -> "SSL连接失败，请检查网络安全设置"
            is IOException -> "网络连接异常，请检查网络"
            else -> {
                // Exceptions that are not IO errors fall back to case-insensitive keyword checks
                // on the message, in the order timeout, connect, ssl. A null message skips all
                // three and produces the generic text with the unknown-error placeholder.
                val msg = e.message
                when {
                    msg?.contains("timeout", ignoreCase = true) == true -> "请求超时，请检查网络"
                    // Because the checks run in order, "Connection timeout" maps to the timeout
                    // text, while "Connection reset" lands here because it contains "connect".
                    msg?.contains("connect", ignoreCase = true) == true -> "连接失败，请检查网络"
                    msg?.contains("ssl", ignoreCase = true) == true -> "SSL验证失败"
                    else -> "网络错误: ${msg ?: "未知错误"}"
                }
            }
        }
    }

    /**
     * Copies the DTO's snake_case fields into User's camelCase ones, one by one. A field added to
     * UserDTO reaches User only once it is listed here.
     */
    internal fun UserDTO.toDomain() = User(
        id = id, name = name, avatar = avatar,
        status = status, signature = signature, age = age,
        gender = gender, phone = phone, email = email,
        region = region,
        isMember = is_member,
        memberExpire = member_expire,
        inviteRewardMember = invite_reward_member,
        paidMemberExpire = paid_member_expire,
        nearbyApproved = nearby_approved
    )

    // =====================
    // 后台 API
    // =====================

    suspend fun adminListUsers(page: Int = 1, size: Int = 20): Result<AdminUserListResponse> = withContext(Dispatchers.IO) {
        // Paging defaults to page 1 with 20 per page, and both values are forwarded unchanged.
        adminListUsersAction(page, size)
    }

    suspend fun adminSetMute(userID: String, isMuted: Boolean, muteExpire: String): Result<Unit> = withContext(Dispatchers.IO) {
        // muteExpire is passed as a plain string; no date parsing or validation happens here.
        adminSetMuteAction(userID, isMuted, muteExpire)
    }

    suspend fun adminSetMember(userID: String, isMember: Boolean, memberExpire: String): Result<Unit> = withContext(Dispatchers.IO) {
        // As with adminSetMute, the expiry is forwarded as an unparsed string alongside the
        // boolean flag.
        adminSetMemberAction(userID, isMember, memberExpire)
    }

    suspend fun adminListGroups(): Result<List<AdminGroupDTO>> = withContext(Dispatchers.IO) {
        adminListGroupsAction()
    }

    suspend fun adminListChats(): Result<List<AdminChatDTO>> = withContext(Dispatchers.IO) {
        adminListChatsAction()
    }

    suspend fun adminGetMessages(chatID: String): Result<List<AdminMessageDTO>> = withContext(Dispatchers.IO) {
        adminGetMessagesAction(chatID)
    }

    // ═════════════════ 聊天 API ═════════════════

    /** 获取用户设置 */
    suspend fun getSettings(): Result<UserSettingDTO> = withContext(Dispatchers.IO) {
        getSettingsAction()
    }

    /** 更新用户设置（传入需要修改的字段 map） */
    suspend fun updateSettings(updates: Map<String, Any>): Result<Unit> = withContext(Dispatchers.IO) {
        // updates holds only the keys to change, each with its new value, and is forwarded
        // unchanged. An empty map is forwarded too, since nothing here skips the call.
        updateSettingsAction(updates)
    }

    /** 获取会话列表 */
    suspend fun listChats(): Result<List<ChatConversationDTO>> = withContext(Dispatchers.IO) {
        listChatsAction()
    }

    /** 删除会话 */
    suspend fun deleteChat(chatId: String): Result<Unit> = withContext(Dispatchers.IO) {
        deleteChatAction(chatId)
    }

    /** 标记单人会话已读 */
    suspend fun markChatRead(chatId: String): Result<Unit> = withContext(Dispatchers.IO) {
        // Keyed by chatId; the group counterpart is markGroupRead, and nothing here checks which
        // kind of id was passed.
        markChatReadAction(chatId)
    }

    /** 切换单人会话置顶 */
    suspend fun pinChat(chatId: String, pinned: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        // The target state is passed explicitly as pinned; the group version, pinGroup, has the
        // same shape.
        pinChatAction(chatId, pinned)
    }

    /** 删除群会话 */
    suspend fun deleteGroupChat(groupId: String): Result<Unit> = withContext(Dispatchers.IO) {
        deleteGroupChatAction(groupId)
    }

    /** 标记群会话已读 */
    suspend fun markGroupRead(groupId: String): Result<Unit> = withContext(Dispatchers.IO) {
        markGroupReadAction(groupId)
    }

    /** 切换群会话置顶 */
    suspend fun pinGroup(groupId: String, pinned: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        pinGroupAction(groupId, pinned)
    }

    /** 切换单人会话免打扰 */
    suspend fun setChatMute(chatId: String, isMuted: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        setChatMuteAction(chatId, isMuted)
    }

    /** 切换群会话免打扰 */
    suspend fun setGroupMute(groupId: String, isMuted: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        setGroupMuteAction(groupId, isMuted)
    }

    /** 修改群名称 */
    suspend fun updateGroupName(groupId: String, name: String): Result<Unit> = withContext(Dispatchers.IO) {
        updateGroupNameAction(groupId, name)
    }

    /** 修改群头像 */
    suspend fun updateGroupAvatar(groupId: String, avatar: String): Result<Unit> = withContext(Dispatchers.IO) {
        updateGroupAvatarAction(groupId, avatar)
    }

    /** 修改群公告 */
    suspend fun updateGroupAnnouncement(groupId: String, announcement: String): Result<Unit> = withContext(Dispatchers.IO) {
        updateGroupAnnouncementAction(groupId, announcement)
    }

    /** 邀请成员入群 */
    suspend fun addGroupMember(groupId: String, targetId: String, message: String = ""): Result<String> = withContext(Dispatchers.IO) {
        // addGroupMemberAction takes targetId and message before groupId, the reverse of this
        // method's order. The empty-string message default is forwarded as well.
        addGroupMemberAction(targetId, message, groupId)
    }

    /** 申请入群 */
    suspend fun joinGroup(groupId: String): Result<JoinGroupResult> = withContext(Dispatchers.IO) {
        joinGroupAction(groupId)
    }

    /** 移除群成员 */
    suspend fun removeGroupMember(groupId: String, userId: String): Result<Unit> = withContext(Dispatchers.IO) {
        removeGroupMemberAction(groupId, userId)
    }

    /** 解散群聊 */
    suspend fun dissolveGroupChat(groupId: String): Result<Unit> = withContext(Dispatchers.IO) {
        dissolveGroupChatAction(groupId)
    }

    /** 转移群主 */
    suspend fun transferGroupOwner(groupId: String, newOwnerId: String): Result<Unit> = withContext(Dispatchers.IO) {
        transferGroupOwnerAction(groupId, newOwnerId)
    }

    /** 设置管理员 */
    suspend fun addGroupAdmin(groupId: String, targetId: String): Result<Unit> = withContext(Dispatchers.IO) {
        addGroupAdminAction(groupId, targetId)
    }

    /** 撤销管理员 */
    suspend fun removeGroupAdmin(groupId: String, targetId: String): Result<Unit> = withContext(Dispatchers.IO) {
        removeGroupAdminAction(groupId, targetId)
    }

    /** 根据目标用户ID获取或创建聊天，返回 chatId */
    suspend fun getOrCreateChat(targetId: String): Result<String> = withContext(Dispatchers.IO) {
        // The String result is a chat id, the same kind of value the single-chat methods here take
        // as chatId.
        getOrCreateChatAction(targetId)
    }

    /** 获取单人聊天消息列表 */
    suspend fun listMessages(chatId: String): Result<List<ChatMessageDTO>> = withContext(Dispatchers.IO) {
        listMessagesAction(chatId)
    }

    /** 增量同步消息 */
    suspend fun syncMessages(afterTime: String): Result<SyncMessagesDTO> = withContext(Dispatchers.IO) {
        // afterTime is forwarded as a string without parsing; the group counterpart is
        // syncGroupMessages.
        syncMessagesAction(afterTime)
    }

    /** 发送单人消息 */
    suspend fun sendMessage(chatId: String, content: String, type: String = "text", isBurnAfterRead: Boolean = false): Result<ChatMessageDTO> = withContext(Dispatchers.IO) {
        // type defaults to "text" and isBurnAfterRead to false, so a plain text send needs only
        // chatId and content.
        sendMessageAction(chatId, content, type, isBurnAfterRead)
    }

    /** 发送带引用消息 */
    suspend fun sendMessageWithQuote(chatId: String, content: String, quoteMessageId: String, type: String = "text"): Result<ChatMessageDTO> = withContext(Dispatchers.IO) {
        // The quoted message is identified only by quoteMessageId, and this variant has no
        // isBurnAfterRead argument.
        sendMessageWithQuoteAction(chatId, content, quoteMessageId, type)
    }

    /** 撤回消息 */
    suspend fun recallMessage(messageId: String): Result<RecallMessageResponse> = withContext(Dispatchers.IO) {
        recallMessageAction(messageId)
    }

    /** 获取撤回事件列表 */
    suspend fun getRecallEvents(since: String = ""): Result<List<RecallEventDTO>> = withContext(Dispatchers.IO) {
        // since defaults to an empty string and is passed through unchanged.
        getRecallEventsAction(since)
    }

    /** 转发消息到另一个聊天 */
    suspend fun forwardMessage(messageId: String, toChatId: String): Result<ChatMessageDTO> = withContext(Dispatchers.IO) {
        forwardMessageAction(messageId, toChatId)
    }

    /** 删除消息 */
    suspend fun deleteMessage(messageId: String): Result<Unit> = withContext(Dispatchers.IO) {
        deleteMessageAction(messageId)
    }

    /** 标记阅后即焚消息已查看 */
    suspend fun markBurnMessageViewed(messageId: String): Result<Unit> = withContext(Dispatchers.IO) {
        markBurnMessageViewedAction(messageId)
    }

    /** 阅后即焚消息立即销毁 */
    suspend fun burnMessage(messageId: String): Result<Unit> = withContext(Dispatchers.IO) {
        // This is a separate call from markBurnMessageViewed, and this wrapper does not call that
        // one first, so callers needing both must make both calls.
        burnMessageAction(messageId)
    }

    /** 清空所有聊天 */
    suspend fun clearAllChatData(): Result<Unit> = withContext(Dispatchers.IO) {
        clearAllChatDataAction()
    }

    /** 清空单人会话消息 */
    suspend fun clearChatMessages(chatId: String): Result<Unit> = withContext(Dispatchers.IO) {
        clearChatMessagesAction(chatId)
    }

    /** 删除群消息 */
    suspend fun deleteGroupMessage(messageId: String): Result<Unit> = withContext(Dispatchers.IO) {
        deleteGroupMessageAction(messageId)
    }

    /** 清空群会话消息 */
    suspend fun clearGroupChatMessages(groupId: String): Result<Unit> = withContext(Dispatchers.IO) {
        clearGroupChatMessagesAction(groupId)
    }

    /** 获取群会话列表 */
    suspend fun listGroups(): Result<List<GroupConversationDTO>> = withContext(Dispatchers.IO) {
        listGroupsAction()
    }

    /** 获取所有群列表 */
    suspend fun listAllGroups(): Result<List<GroupConversationDTO>> = withContext(Dispatchers.IO) {
        // listGroups and listAllGroups return the same DTO type but reach different actions.
        listAllGroupsAction()
    }

    /** 获取群基本信息 */
    suspend fun getGroupDetail(groupId: String): Result<GroupDetailDTO> = withContext(Dispatchers.IO) {
        getGroupDetailAction(groupId)
    }

    /** 获取群消息列表 */
    suspend fun listGroupMessages(groupId: String): Result<List<GroupMessageDTO>> = withContext(Dispatchers.IO) {
        listGroupMessagesAction(groupId)
    }

    /** 增量同步群消息 */
    suspend fun syncGroupMessages(afterTime: String): Result<SyncGroupMessagesDTO> = withContext(Dispatchers.IO) {
        syncGroupMessagesAction(afterTime)
    }

    /** 发送群消息 */
    suspend fun sendGroupMessage(groupId: String, content: String, type: String = "text", isBurnAfterRead: Boolean = false): Result<GroupMessageDTO> = withContext(Dispatchers.IO) {
        // Mirrors sendMessage for groups, with the same text and burn-after-read defaults, but
        // returns a GroupMessageDTO.
        sendGroupMessageAction(groupId, content, type, isBurnAfterRead)
    }

    /** 分享好友卡片到单人会话 */
    suspend fun sendCardMessage(chatId: String, cardUserId: String, cardUserName: String, cardUserAvatar: String): Result<ChatMessageDTO> = withContext(Dispatchers.IO) {
        // Card messages pass the card user's id, name and avatar in parameter order. The group
        // variant below differs only in taking a groupId and returning a GroupMessageDTO.
        sendCardMessageAction(chatId, cardUserId, cardUserName, cardUserAvatar)
    }

    /** 分享好友卡片到群会话 */
    suspend fun sendCardGroupMessage(groupId: String, cardUserId: String, cardUserName: String, cardUserAvatar: String): Result<GroupMessageDTO> = withContext(Dispatchers.IO) {
        sendCardGroupMessageAction(groupId, cardUserId, cardUserName, cardUserAvatar)
    }

    /** 分享群卡片到单人会话 */
    suspend fun sendGroupCardMessage(chatId: String, groupId: String, groupName: String, groupAvatar: String): Result<ChatMessageDTO> = withContext(Dispatchers.IO) {
        sendGroupCardMessageAction(chatId, groupId, groupName, groupAvatar)
    }

    /** 分享群卡片到群会话 */
    suspend fun sendGroupCardGroupMessage(targetGroupId: String, groupId: String, groupName: String, groupAvatar: String): Result<GroupMessageDTO> = withContext(Dispatchers.IO) {
        sendGroupCardGroupMessageAction(targetGroupId, groupId, groupName, groupAvatar)
    }

    /** 分享动态卡片到单人会话 */
    suspend fun sendPostShareMessage(chatId: String, postId: String, postContent: String, postAuthorAvatar: String): Result<ChatMessageDTO> = withContext(Dispatchers.IO) {
        // sendPostShareMessageAction takes postContent before postId, so the two strings swap
        // places between this signature and the call. Both are Strings, so the compiler will not
        // catch a mix-up when editing.
        sendPostShareMessageAction(chatId, postContent, postId, postAuthorAvatar)
    }

    /** 分享动态卡片到群会话 */
    suspend fun sendPostShareGroupMessage(targetGroupId: String, postId: String, postContent: String, postAuthorAvatar: String): Result<GroupMessageDTO> = withContext(Dispatchers.IO) {
        // Same swap as the single-chat variant: postContent is passed ahead of postId.
        sendPostShareGroupMessageAction(targetGroupId, postContent, postId, postAuthorAvatar)
    }

    /** 发送带引用的群消息 */
    suspend fun sendGroupMessageWithQuote(groupId: String, content: String, quoteMessageId: String, type: String = "text"): Result<GroupMessageDTO> = withContext(Dispatchers.IO) {
        sendGroupMessageWithQuoteAction(groupId, content, quoteMessageId, type)
    }

    /** 撤回群消息 */
    suspend fun recallGroupMessage(messageId: String): Result<RecallMessageResponse> = withContext(Dispatchers.IO) {
        recallGroupMessageAction(messageId)
    }

    /** 转发群消息到另一个群聊 */
    suspend fun forwardGroupMessage(messageId: String, toGroupId: String): Result<GroupMessageDTO> = withContext(Dispatchers.IO) {
        forwardGroupMessageAction(messageId, toGroupId)
    }

    /** 标记阅后即焚群消息已查看 */
    suspend fun markGroupBurnMessageViewed(messageId: String): Result<Unit> = withContext(Dispatchers.IO) {
        markGroupBurnMessageViewedAction(messageId)
    }

    /** 阅后即焚群消息立即销毁 */
    suspend fun burnGroupMessage(messageId: String): Result<Unit> = withContext(Dispatchers.IO) {
        burnGroupMessageAction(messageId)
    }

    /** 检查通讯录中已注册的手机号 */
    suspend fun checkRegisteredContacts(phones: List<String>): Result<CheckContactsResult> = withContext(Dispatchers.IO) {
        // phones is forwarded as given; nothing here removes duplicates or normalises number
        // formats.
        checkRegisteredContactsAction(phones)
    }

    // ═════════════════ 好友 API ═════════════════

    /** 获取好友列表 */
    suspend fun listContacts(): Result<List<FriendDTO>> = withContext(Dispatchers.IO) {
        listContactsAction()
    }

    /** 搜索联系人 */
    suspend fun searchUser(keyword: String): Result<List<FriendDTO>> = withContext(Dispatchers.IO) {
        searchUserAction(keyword)
    }

    /** 按 ID 获取用户信息 */
    suspend fun getUserById(id: String): Result<UserDTO> = withContext(Dispatchers.IO) {
        getUserByIdAction(id)
    }

    /** 搜索群聊 */
    suspend fun searchGroup(keyword: String): Result<List<GroupSearchDTO>> = withContext(Dispatchers.IO) {
        searchGroupAction(keyword)
    }

    /** 发送好友申请 */
    suspend fun sendFriendRequest(targetId: String, message: String, source: String = ""): Result<String> = withContext(Dispatchers.IO) {
        // source defaults to an empty string and, together with message, goes straight to
        // sendFriendRequestAction.
        sendFriendRequestAction(targetId, message, source)
    }

    /** 删除好友 */
    suspend fun deleteFriend(friendId: String): Result<Unit> = withContext(Dispatchers.IO) {
        deleteFriendAction(friendId)
    }

    /** 获取好友设置（备注/免打扰/拉黑） */
    suspend fun getFriendSetting(friendId: String): Result<FriendSettingDTO> = withContext(Dispatchers.IO) {
        getFriendSettingAction(friendId)
    }

    /** 修改好友备注 */
    suspend fun updateFriendRemark(friendId: String, remark: String): Result<Unit> = withContext(Dispatchers.IO) {
        updateFriendRemarkAction(friendId, remark)
    }

    /** 修改群备注 */
    suspend fun updateGroupRemark(groupId: String, remark: String): Result<Unit> = withContext(Dispatchers.IO) {
        updateGroupRemarkAction(groupId, remark)
    }

    /** 切换好友免打扰 */
    suspend fun setFriendMute(friendId: String, isMuted: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        setFriendMuteAction(friendId, isMuted)
    }

    /** 设置/取消拉黑好友 */
    suspend fun setFriendBlacklist(friendId: String, isBlacklist: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        // Sets blacklisting through the friend setting with an explicit flag. addToBlacklist and
        // removeFromBlacklist below reach separate actions keyed by blackUserId.
        setFriendBlacklistAction(friendId, isBlacklist)
    }

    /** 添加用户到黑名单 */
    suspend fun addToBlacklist(blackUserId: String): Result<Unit> = withContext(Dispatchers.IO) {
        addToBlacklistAction(blackUserId)
    }

    /** 从黑名单移除用户 */
    suspend fun removeFromBlacklist(blackUserId: String): Result<Unit> = withContext(Dispatchers.IO) {
        removeFromBlacklistAction(blackUserId)
    }

    /** 获取黑名单列表 */
    suspend fun listBlacklist(): Result<List<BlacklistUserDTO>> = withContext(Dispatchers.IO) {
        listBlacklistAction()
    }

    /** 检查用户是否在黑名单中 */
    suspend fun checkBlacklist(targetId: String): Result<BlacklistCheckDTO> = withContext(Dispatchers.IO) {
        checkBlacklistAction(targetId)
    }

    /** 获取好友申请列表 */
    suspend fun listFriendRequests(): Result<List<FriendRequestDTO>> = withContext(Dispatchers.IO) {
        listFriendRequestsAction()
    }

    /** 获取发出的好友申请列表 */
    suspend fun listOutgoingFriendRequests(): Result<List<OutgoingFriendRequestDTO>> = withContext(Dispatchers.IO) {
        // Outgoing requests have their own DTO type, separate from the incoming FriendRequestDTO
        // list above.
        listOutgoingFriendRequestsAction()
    }

    /** 接受好友申请 */
    suspend fun acceptFriendRequest(requestId: String): Result<Unit> = withContext(Dispatchers.IO) {
        acceptFriendRequestAction(requestId)
    }

    /** 拒绝好友申请 */
    suspend fun rejectFriendRequest(requestId: String): Result<Unit> = withContext(Dispatchers.IO) {
        rejectFriendRequestAction(requestId)
    }

    /** 获取入群邀请列表 */
    suspend fun listGroupInvitations(): Result<List<GroupInvitationDTO>> = withContext(Dispatchers.IO) {
        listGroupInvitationsAction()
    }

    /** 同意入群邀请 */
    suspend fun acceptGroupInvitation(requestId: String): Result<Unit> = withContext(Dispatchers.IO) {
        acceptGroupInvitationAction(requestId)
    }

    /** 拒绝入群邀请 */
    suspend fun rejectGroupInvitation(requestId: String): Result<Unit> = withContext(Dispatchers.IO) {
        rejectGroupInvitationAction(requestId)
    }

    /** 删除好友申请 */
    suspend fun deleteFriendRequest(requestId: String): Result<Unit> = withContext(Dispatchers.IO) {
        deleteFriendRequestAction(requestId)
    }

    /** 删除入群邀请 */
    suspend fun deleteGroupInvitation(invitationId: String): Result<Unit> = withContext(Dispatchers.IO) {
        deleteGroupInvitationAction(invitationId)
    }

    /** 更新群入群验证开关 */
    suspend fun updateGroupVerifyJoin(groupId: String, isVerifyJoin: Boolean): Result<Unit> = withContext(Dispatchers.IO) {
        updateGroupVerifyJoinAction(groupId, isVerifyJoin)
    }

    /** 获取群入群请求列表 */
    suspend fun listGroupJoinRequests(groupId: String): Result<List<GroupJoinRequestDTO>> = withContext(Dispatchers.IO) {
        // This one is scoped to a single group; listAllGroupJoinRequests below takes no group id.
        listGroupJoinRequestsAction(groupId)
    }

    /** 获取所有入群请求 */
    suspend fun listAllGroupJoinRequests(): Result<List<GroupJoinRequestDTO>> = withContext(Dispatchers.IO) {
        listAllGroupJoinRequestsAction()
    }

    /** 同意入群请求 */
    suspend fun approveGroupJoinRequest(requestId: String): Result<Unit> = withContext(Dispatchers.IO) {
        approveGroupJoinRequestAction(requestId)
    }

    /** 拒绝入群请求 */
    suspend fun rejectGroupJoinRequest(requestId: String): Result<Unit> = withContext(Dispatchers.IO) {
        rejectGroupJoinRequestAction(requestId)
    }

    /** 标记入群请求已读 */
    suspend fun markGroupJoinRequestRead(requestId: String): Result<Unit> = withContext(Dispatchers.IO) {
        markGroupJoinRequestReadAction(requestId)
    }

    /** 标记好友申请已读 */
    suspend fun markFriendRequestRead(requestId: String): Result<Unit> = withContext(Dispatchers.IO) {
        markFriendRequestReadAction(requestId)
    }

    /** 标记入群邀请已读 */
    suspend fun markGroupInvitationRead(invitationId: String): Result<Unit> = withContext(Dispatchers.IO) {
        markGroupInvitationReadAction(invitationId)
    }

    /** 删除入群请求 */
    suspend fun deleteGroupJoinRequest(requestId: String): Result<Unit> = withContext(Dispatchers.IO) {
        deleteGroupJoinRequestAction(requestId)
    }

    // =====================
    // 动态社交
    // =====================

    /** 获取动态列表 */
    suspend fun listPosts(page: Int = 1, size: Int = 20): Result<PostListResponse> = withContext(Dispatchers.IO) {
        // page and size default to 1 and 20, like the other paged lists here; listMyPosts uses the
        // same defaults and response type.
        listPostsAction(page, size)
    }

    /** 获取我的动态列表 */
    suspend fun listMyPosts(page: Int = 1, size: Int = 20): Result<PostListResponse> = withContext(Dispatchers.IO) {
        listMyPostsAction(page, size)
    }

    /** 发布动态 */
    suspend fun createPost(
        content: String,
        images: List<String> = emptyList(),
        location: String = ""
    ): Result<PostDTO> = withContext(Dispatchers.IO) {
        // images defaults to an empty list and location to an empty string, and all three values
        // are forwarded unchanged.
        createPostAction(content, images, location)
    }

    /** 上传动态图片 */
    suspend fun uploadPostImage(file: File): Result<String> = withContext(Dispatchers.IO) {
        // Post images go to uploadPostImageAction rather than uploadToOSS, so they take no
        // isGroup, chatId or progress callback.
        uploadPostImageAction(file)
    }

    /** 获取动态详情 */
    suspend fun getPostDetail(postId: String): Result<PostDetailDTO> = withContext(Dispatchers.IO) {
        getPostDetailAction(postId)
    }

    /** 点赞/取消点赞 */
    suspend fun likePost(postId: String): Result<LikeResultDTO> = withContext(Dispatchers.IO) {
        // Only the post id is passed; no liked or unliked flag is sent with it.
        likePostAction(postId)
    }

    /** 记录分享 */
    suspend fun sharePost(postId: String): Result<Unit> = withContext(Dispatchers.IO) {
        sharePostAction(postId)
    }

    /** 添加评论 */
    suspend fun addComment(postId: String, content: String): Result<PostCommentDTO> = withContext(Dispatchers.IO) {
        addCommentAction(postId, content)
    }

    /** 获取动态评论列表 */
    suspend fun listPostComments(postId: String, page: Int, pageSize: Int): Result<List<PostCommentDTO>> = withContext(Dispatchers.IO) {
        // Unlike the other paged lists here, page and pageSize have no defaults and must always be
        // given.
        listPostCommentsAction(postId, page, pageSize)
    }

    /** 获取我的评论列表 */
    suspend fun listMyComments(page: Int = 1, size: Int = 20): Result<MyCommentListResponse> = withContext(Dispatchers.IO) {
        listMyCommentsAction(page, size)
    }

    /** 删除我的评论 */
    suspend fun deleteComment(commentId: String): Result<Unit> = withContext(Dispatchers.IO) {
        deleteCommentAction(commentId)
    }

    /** 删除我发布的动态 */
    suspend fun deletePost(postId: String): Result<Unit> = withContext(Dispatchers.IO) {
        deletePostAction(postId)
    }

    /** 获取会员状态 */
    suspend fun getMembership(): Result<MembershipDTO> = withContext(Dispatchers.IO) {
        getMembershipAction()
    }

    /** 开通/续费会员 */
    suspend fun openMembership(plan: String): Result<MembershipDTO> = withContext(Dispatchers.IO) {
        openMembershipAction(plan)
    }

    /** 获取邀请统计 */
    suspend fun getInviteStats(): Result<InvitationStatsDTO> = withContext(Dispatchers.IO) {
        getInviteStatsAction()
    }

    /** 获取邀请二维码图片字节 */
    suspend fun getInviteQRCodeBytes(size: Int = 512): Result<ByteArray> = withContext(Dispatchers.IO) {
        // size defaults to 512 and is forwarded unchanged; the result is raw bytes, not a URL or a
        // decoded image.
        getInviteQRCodeBytesAction(size)
    }

    /** 创建订单 */
    suspend fun createOrder(plan: String, paymentMethod: String): Result<OrderDTO> = withContext(Dispatchers.IO) {
        createOrderAction(plan, paymentMethod)
    }

    /** 为好友创建会员订单 */
    suspend fun createOrderForFriend(plan: String, paymentMethod: String, targetUserId: String): Result<OrderDTO> = withContext(Dispatchers.IO) {
        // Takes the same arguments as createOrder, plus targetUserId for the friend the order is
        // for.
        createOrderForFriendAction(plan, paymentMethod, targetUserId)
    }

    /** 确认支付结果 */
    suspend fun confirmPayResult(orderId: String, success: Boolean): Result<PayResultDTO> = withContext(Dispatchers.IO) {
        // The success flag is forwarded unchanged together with orderId.
        confirmPayResultAction(orderId, success)
    }

    /** 获取支付配置 */
    suspend fun getPaymentConfig(): Result<Map<String, String>> = withContext(Dispatchers.IO) {
        getPaymentConfigAction()
    }

    /** 获取订单列表 */
    suspend fun getOrders(page: Int = 1, size: Int = 20): Result<List<OrderDTO>> = withContext(Dispatchers.IO) {
        getOrdersAction(page, size)
    }

    // =====================
    // #创建群聊、搜索附近的人、在线客服
    // =====================

    /** 创建群聊 */
    suspend fun createGroup(name: String, memberIds: List<String>, avatar: String = ""): Result<CreateGroupResultDTO> = withContext(Dispatchers.IO) {
        // avatar defaults to an empty string, and memberIds is forwarded as given.
        createGroupAction(name, memberIds, avatar)
    }

    /** 搜索附近的人 */
    suspend fun listNearbyUsers(
        gender: String = "全部",
        minAge: Int = 0,
        maxAge: Int = 0,
        lat: Double = 0.0,
        lng: Double = 0.0
    ): Result<List<NearbyUserDTO>> = withContext(Dispatchers.IO) {
        // All five filters are forwarded as given, including the defaults "全部" for gender, 0 for
        // both ages and 0.0 for both coordinates; nothing here reads the device location.
        listNearbyUsersAction(gender, minAge, maxAge, lat, lng)
    }

    /** 记录附近的人分享 */
    suspend fun recordNearbyShare(): Result<Map<String, Any>> = withContext(Dispatchers.IO) {
        // This and getNearbyShareStatus return an untyped Map<String, Any>, so callers read keys
        // and cast values themselves.
        recordNearbyShareAction()
    }

    /** 获取附近的人分享状态 */
    suspend fun getNearbyShareStatus(): Result<Map<String, Any>> = withContext(Dispatchers.IO) {
        getNearbyShareStatusAction()
    }

    /** 获取在线客服状态 */
    suspend fun getAdminStatus(): Result<AdminStatus> = withContext(Dispatchers.IO) {
        // Returns AdminStatus, which is declared in this object below, rather than a type from the
        // dto package.
        getAdminStatusAction()
    }

    /** 获取网页版显示配置 */
    suspend fun getWebsiteConfig(): Result<WebsiteConfig> = withContext(Dispatchers.IO) {
        getWebsiteConfigAction()
    }

    /** 发送消息给客服 */
    suspend fun sendChatMessage(content: String): Result<ServiceChatMessageDTO> = withContext(Dispatchers.IO) {
        sendChatMessageAction(content)
    }

    /** 获取服务聊天消息列表 */
    suspend fun listChatMessages(): Result<ChatMessageListResponse> = withContext(Dispatchers.IO) {
        listChatMessagesAction()
    }

    /** 服务聊天未读客服消息数 */
    suspend fun getServiceChatUnreadCount(): Result<Int> = withContext(Dispatchers.IO) {
        // Yields only the unread count as an Int; markServiceChatRead below is a separate call.
        getServiceChatUnreadCountAction()
    }

    /** 客服聊天已读标记 */
    suspend fun markServiceChatRead(): Result<Unit> = withContext(Dispatchers.IO) {
        markServiceChatReadAction()
    }

    /**
     * Only isOnline and adminName are required; adminId and lastActive default to null when not
     * supplied.
     */
    data class AdminStatus(
        val isOnline: Boolean,
        val adminName: String,
        val adminId: Long? = null,
        val lastActive: String? = null
    )

    // ═════════════════ REMOTE VERSION UPDATE ═════════════════

    suspend fun checkUpdate(versionCode: Int): Result<VersionInfoDTO> = withContext(Dispatchers.IO) {
        /**
         * The caller supplies versionCode, and this wrapper forwards it unchanged.
         */
        checkUpdateAction(versionCode)
    }
}
