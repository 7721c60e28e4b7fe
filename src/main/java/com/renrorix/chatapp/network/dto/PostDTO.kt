/*
 * Carries one post's data, with snake_case property names, and every property has a default, so
 * the class can be built with no arguments.
 */
package com.renrorix.chatapp.network.dto

/**
 * The only non-empty default is audit_status, which starts as "pending".
 */
data class PostDTO(
    val id: String = "",
    val user_id: String = "",
    val user_name: String = "",
    val user_avatar: String = "",
    val user_gender: String = "",
    val user_age: Int = 0,
    val content: String = "",
    val images: List<String> = emptyList(),
    val location: String = "",
    val publish_time: String = "",
    val likes: Int = 0,
    val comments: Int = 0,
    val shares: Int = 0,
    val is_liked: Boolean = false,
    val audit_status: String = "pending",
    val audit_reason: String = ""
)
