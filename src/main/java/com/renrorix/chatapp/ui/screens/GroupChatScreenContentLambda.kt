package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

/**
 * Holds every argument of GroupChatScreenContent so the call can be made again with the same
 * values; flags, flags1 and flags2 are passed on untouched.
 */
internal class GroupChatScreenContentLambda(
    private val groupId: String,
    private val currentUserId: String,
    private val onBack: () -> Unit,
    private val onGroupNameChange: (String) -> Unit,
    private val onAnnouncementChange: (String) -> Unit,
    private val onGroupRemarkChange: (String) -> Unit,
    private val onMembersClick: () -> Unit,
    private val onPinnedChange: (Boolean) -> Unit,
    private val onMutedChange: (Boolean) -> Unit,
    private val topBar: @Composable () -> Unit,
    private val onInviteClick: () -> Unit,
    private val onExit: () -> Unit,
    private val content: @Composable () -> Unit,
    private val onDismiss: () -> Unit,
    private val onVerifyChange: (Boolean) -> Unit,
    private val onClear: () -> Unit,
    private val onDelete: () -> Unit,
    private val modifier: Modifier,
    private val flags: Int,
    private val flags1: Int,
    private val flags2: Int
) : Function2<Composer?, Int?, Unit> {
    override fun invoke(composer: Composer?, changed: Int?) {
        // Argument order must match GroupChatScreenContent exactly; composer and changed come from
        // the caller of invoke.
        GroupChatScreenContent(groupId, currentUserId, onBack, onGroupNameChange, onAnnouncementChange, onGroupRemarkChange, onMembersClick, onPinnedChange, onMutedChange, topBar, onInviteClick, onExit, content, onDismiss, onVerifyChange, onClear, onDelete, modifier, flags, flags1, flags2, composer, changed);
    }
}
