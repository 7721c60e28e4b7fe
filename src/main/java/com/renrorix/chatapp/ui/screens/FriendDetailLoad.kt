/*
 * Keeps the friend detail screen's relationship and chat state in sync with the server and the
 * local database, and picks the state of the add-friend button from outgoing requests.
 * friendDetailLifecycleEffect registers an observer that, on each ON_RESUME, launches two
 * independent coroutines unless isSelf is true. One reads contacts and the blacklist; the other
 * reads the local chat. The untyped states are cast back to Boolean or String, so callers must
 * pass states holding those types. Failed requests, and chats that are missing, leave the affected
 * states unchanged.
 */
package com.renrorix.chatapp.ui.screens

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.renrorix.chatapp.data.User
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

/**
 * 好友资料页的生命周期效果：每次 ON_RESUME（包括首次进入）重新读取好友关系、备注、免打扰、拉黑和会话状态。
 * 七个状态依次为 isFriendLocal, remark, friendStatus, isPinned, isMuted, chatId, isBlacklist；
 * isSelf 为 true 时不读取。
 */
@Suppress("UNCHECKED_CAST")
internal fun friendDetailLifecycleEffect(
    lifecycleOwner: LifecycleOwner,
    scope: CoroutineScope,
    friend: User,
    isSelf: Boolean,
    isFriendLocal: MutableState<*>,
    remark: MutableState<*>,
    friendStatus: MutableState<*>,
    isPinned: MutableState<*>,
    isMuted: MutableState<*>,
    chatId: MutableState<*>,
    isBlacklist: MutableState<*>,
    effectScope: DisposableEffectScope
): DisposableEffectResult {
    // The same observer instance is both added and removed, so it has to be held in this local
    // value.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME && !isSelf) {
            // Two separate launches let a slow contacts request run without holding back the local
            // chat state; the two coroutines write different states.
            scope.launch {
                loadFriendDetailState(
                    friend,
                    isFriendLocal as MutableState<Boolean>,
                    remark as MutableState<String>,
                    friendStatus as MutableState<String>,
                    isBlacklist as MutableState<Boolean>
                )
            }
            scope.launch {
                loadFriendChatState(
                    friend,
                    isPinned as MutableState<Boolean>,
                    isMuted as MutableState<Boolean>,
                    chatId as MutableState<String>
                )
            }
        }
    }
    // Adding an observer to a lifecycle that is already resumed delivers ON_RESUME at once, which
    // performs the first load.
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops reloads after the screen leaves composition.
    return with(effectScope) { onDispose { lifecycleOwner.lifecycle.removeObserver(observer) } }
}

/** 好友关系、备注、在线状态、拉黑：好友从联系人列表读取，非好友只查拉黑 */
internal suspend fun loadFriendDetailState(
    friend: User,
    isFriendLocal: MutableState<Boolean>,
    remark: MutableState<String>,
    friendStatus: MutableState<String>,
    isBlacklist: MutableState<Boolean>
) {
    // Downloads the whole contact list and searches it for this user's ID.
    when (val contacts = UserRepository.listContacts()) {
        is Result.Success -> {
            val dto = contacts.data.firstOrNull { it.id == friend.id }
            // A user missing from contacts is marked as not a friend, and the remark is reset to
            // an empty string.
            isFriendLocal.value = dto != null
            remark.value = dto?.remark ?: ""
            // An empty status never overwrites the one already shown.
            if (dto != null && dto.status.isNotEmpty()) friendStatus.value = dto.status
        }
        is Result.Error -> {}
    }
    // The blacklist is checked whether or not the contacts request succeeded.
    when (val check = UserRepository.checkBlacklist(friend.id)) {
        is Result.Success -> isBlacklist.value = check.data.is_blacklist
        is Result.Error -> {}
    }
}

/** 本地会话的 chatId、置顶、免打扰 */
internal suspend fun loadFriendChatState(
    friend: User,
    isPinned: MutableState<Boolean>,
    isMuted: MutableState<Boolean>,
    chatId: MutableState<String>
) {
    // If App.instance has not been set yet, the function returns and writes nothing.
    val context: Context = try {
        com.renrorix.chatapp.App.instance
    } catch (_: UninitializedPropertyAccessException) {
        return
    }
    // Hidden chats are included, so a hidden conversation still supplies its chatId; no matching
    // chat leaves all three states as they were.
    val local = LocalMessageRepository.getInstance(context).getAllLocalChatsIncludeHidden()
        .firstOrNull { it.targetId == friend.id } ?: return
    chatId.value = local.chatId
    isPinned.value = local.isPinned
    isMuted.value = local.isMuted
}

/**
 * 按我发出的申请决定"添加到通讯录"按钮：24 小时内待处理为已申请，24 小时内被拒绝为剩余小时数，否则可添加。
 */
internal suspend fun loadAddFriendState(friend: User, addFriendState: MutableState<AddFriendButtonState>) {
    val result = UserRepository.listOutgoingFriendRequests()
    if (result !is Result.Success) return
    // Takes the last request to this user in the order the server returns them.
    val req = result.data.lastOrNull { it.target_id == friend.id } ?: return
    // 86,400,000 ms.
    val dayMs = 24 * 60 * 60 * 1000L
    val createdAt = try {
        // created_at 为东八区时间 "yyyy-MM-dd'T'HH:mm:ss"
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
        format.timeZone = TimeZone.getTimeZone("GMT+08:00")
        // Drops everything from the first "+" and then from the first "Z", and parses the rest in
        // GMT+08:00; a parse error or a null result returns with the state unchanged.
        format.parse(req.created_at.substringBefore("+").substringBefore("Z"))?.time ?: return
    } catch (_: Exception) {
        return
    }
    val elapsed = System.currentTimeMillis() - createdAt
    // A request 24 hours old or older leaves the button state as it was.
    if (elapsed >= dayMs) return
    // Remaining hours round up: 10.5 h left is 37,800,000 ms, and (37,800,000 + 3,599,999) /
    // 3,600,000 = 11, while exactly 10 h gives 10. Statuses other than pending or rejected give
    // CanAdd.
    addFriendState.value = when (req.status) {
        "pending" -> AddFriendButtonState.AlreadyApplied
        "rejected" -> AddFriendButtonState.Rejected((dayMs - elapsed + 3_599_999) / 3_600_000)
        else -> AddFriendButtonState.CanAdd
    }
}
