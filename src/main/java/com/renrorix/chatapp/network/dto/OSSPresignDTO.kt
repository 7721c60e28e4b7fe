/*
 * Carries the server's presign reply for a direct object-storage upload.
 */
package com.renrorix.chatapp.network.dto

data class OSSPresignDTO(
    val upload_url: String = "",
    val public_url: String = "",
    val object_key: String = "",
    val content_type: String = ""
)
