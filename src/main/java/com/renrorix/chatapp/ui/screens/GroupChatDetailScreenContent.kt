/*
 * Implements @Composable () -> Unit, so an instance can be passed wherever a composable lambda is
 * expected; invoke repeats the screen call with the values given at construction.
 */
package com.renrorix.chatapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.renrorix.chatapp.data.User

/**
 * Holds every argument of GroupChatDetailScreen so the call can be made again with the same
 * values.
 */
internal class GroupChatDetailScreenContent(
    private val groupId: String,
    private val currentUserId: String,
    private val onBack: () -> Unit,
    private val onGroupNameChange: (String) -> Unit,
    private val onAnnouncementChange: (User) -> Unit,
    private val onGroupRemarkChange: (String) -> Unit,
    private val onMembersClick: () -> Unit,
    private val onPinnedChange: (String) -> Unit,
    private val onMutedChange: (String) -> Unit,
    private val topBar: (String, List<String>) -> Unit,
    private val onInviteClick: () -> Unit,
    private val onExit: () -> Unit,
    private val content: (Boolean, Boolean) -> Unit,
    private val onDismiss: () -> Unit,
    private val onVerifyChange: (Boolean) -> Unit,
    private val onClear: () -> Unit,
    private val onDelete: () -> Unit,
    private val modifier: Modifier
) : @Composable () -> Unit {
    /**
     * Arguments go by position, so a field's type, not its name, decides which screen parameter it
     * fills; for example, content becomes onGroupManageClick and onPinnedChange becomes
     * onEditTitleClick.
     */
    @Composable
    override fun invoke() {
        // Argument order must match GroupChatDetailScreen exactly.
        GroupChatDetailScreen(groupId, currentUserId, onBack, onGroupNameChange, onAnnouncementChange, onGroupRemarkChange, onMembersClick, onPinnedChange, onMutedChange, topBar, onInviteClick, onExit, content, onDismiss, onVerifyChange, onClear, onDelete, modifier);
    }
}
