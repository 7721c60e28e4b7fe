/*
 * Result of creating a group; every field defaults to an empty string.
 */
package com.renrorix.chatapp.network.dto

data class CreateGroupResultDTO(
    val id: String = "",
    val name: String = "",
    val owner_id: String = "",
    val created_at: String = ""
)
