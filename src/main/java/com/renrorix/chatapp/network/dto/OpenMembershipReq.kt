/*
 * Request body naming the membership plan to open; plan has no default.
 */
package com.renrorix.chatapp.network.dto

data class OpenMembershipReq(
    val plan: String
)
