/*
 * Joins the avatar and name lists with commas and stores both strings for the group through
 * groupChatDao.
 */
package com.renrorix.chatapp.data.local

internal suspend fun LocalMessageRepository.updateGroupMemberAvatars(avatars: List<String>, names: List<String>, groupId: String) {
        val avatarsStr = avatars.joinToString(",")
        val namesStr = names.joinToString(",")
        groupChatDao.updateGroupMemberAvatars(groupId, avatarsStr, namesStr)
    }
