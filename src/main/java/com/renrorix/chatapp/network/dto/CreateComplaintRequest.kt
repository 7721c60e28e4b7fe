/*
 * Body for filing a complaint: target id, contact and images may be null, and the other fields
 * have no defaults.
 */
package com.renrorix.chatapp.network.dto

data class CreateComplaintRequest(
    val category: String,
    val target_type: String,
    val target_id: String? = null,
    val description: String,
    val contact: String? = null,
    val images: List<String>? = null,
)
