/*
 * Holds one nearby user read from JSON, and every property has a default value.
 */
package com.renrorix.chatapp.network.dto

import com.google.gson.annotations.SerializedName

/**
 * Only is_virtual is renamed with SerializedName, so other JSON keys must match the property names
 * exactly.
 */
data class NearbyUserDTO(
    val id: String = "",
    val name: String = "",
    val avatar: String = "",
    val signature: String = "",
    val age: Int = 0,
    val gender: String = "未知",
    val status: String = "",
    val distance: String = "",
    val last_active: String = "",
    @SerializedName("is_virtual") val isVirtualUser: Boolean = false
)
