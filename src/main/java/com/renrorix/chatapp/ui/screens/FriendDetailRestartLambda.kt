package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

import com.renrorix.chatapp.data.User

// Re-runs the friend detail composable when it is recomposed.
class FriendDetailRestartLambda(
    val friend: User,
    val firstFlag: Boolean,
    val secondFlag: Boolean,
    val text: String,
    val firstAction: () -> Unit,
    val firstChange: (String) -> Unit,
    val secondAction: () -> Unit,
    val secondChange: (String) -> Unit,
    val thirdAction: () -> Unit,
    val thirdChange: (String) -> Unit,
    val modifier: Modifier,
    val changed: Int,
    val changed1: Int,
    val defaultMask: Int
) : (Composer, Int) -> Unit {
    /**
     * Passes every captured argument, plus the composer and force flag, to friendDetailRestart.
     * Several parameters share a type, so the order here must match that function's parameter
     * order.
     */
    override fun invoke(composer: Composer, force: Int) =
        friendDetailRestart(
            friend, firstFlag, secondFlag, text, firstAction, firstChange, secondAction, secondChange,
            thirdAction, thirdChange, modifier, changed, changed1, defaultMask, composer, force
        )
}
