/*
 * Describes an app update check; built with no arguments, it reports no update, empty strings and
 * version code zero.
 */
package com.renrorix.chatapp.network.dto

data class VersionInfoDTO(
    val has_update: Boolean = false,
    val version_name: String = "",
    val version_code: Int = 0,
    val update_log: String = "",
    val is_force: Boolean = false,
    val download_url: String = ""
)
