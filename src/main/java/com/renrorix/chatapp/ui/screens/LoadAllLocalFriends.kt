/*
 * A suspend wrapper that returns whatever getAllLocalFriends yields, unchanged.
 */
package com.renrorix.chatapp.ui.screens

import com.renrorix.chatapp.data.local.LocalMessageRepository

suspend fun loadAllLocalFriends(localRepo: LocalMessageRepository) = localRepo.getAllLocalFriends()
