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
    val flag: Boolean,
    val firstState: MutableState<*>,
    val secondState: MutableState<*>,
    val thirdState: MutableState<*>,
    val fourthState: MutableState<*>,
    val fifthState: MutableState<*>,
    val sixthState: MutableState<*>,
    val seventhState: MutableState<*>
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Returns friendDetailLifecycleEffect's result, whose dispose runs when the effect leaves
     * composition. The seven states are untyped, so their order must match that function's
     * parameters.
     */
    override fun invoke(effectScope: DisposableEffectScope): DisposableEffectResult =
        friendDetailLifecycleEffect(
            lifecycleOwner, scope, friend, flag, firstState, secondState, thirdState, fourthState,
            fifthState, sixthState, seventhState, effectScope
        )
}
