/*
 * Wraps the friend detail screen's lifecycle effect in a function object that DisposableEffect can
 * take as its effect lambda. It holds the lifecycle owner, scope, friend, self flag and seven
 * MutableState holders, then forwards them to friendDetailLifecycleEffect.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleOwner

import com.renrorix.chatapp.data.User

import kotlinx.coroutines.CoroutineScope

// Body of the friend detail screen's DisposableEffect bound to the lifecycle owner.
class FriendDetailLifecycleEffect(
    val lifecycleOwner: LifecycleOwner,
    val scope: CoroutineScope,
    val friend: User,
    val isSelf: Boolean,
    val isFriendLocal: MutableState<*>,
    val remark: MutableState<*>,
    val friendStatus: MutableState<*>,
    val isPinned: MutableState<*>,
    val isMuted: MutableState<*>,
    val chatId: MutableState<*>,
    val isBlacklist: MutableState<*>
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Passes every held value in the order friendDetailLifecycleEffect expects, with effectScope
     * last, and returns its DisposableEffectResult unchanged.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult =
        friendDetailLifecycleEffect(
            lifecycleOwner, scope, friend, isSelf, isFriendLocal, remark, friendStatus, isPinned,
            isMuted, chatId, isBlacklist, effectScope
        )
}
