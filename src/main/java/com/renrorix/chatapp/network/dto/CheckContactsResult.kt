/*
 * Holds the counts from a contact check; missing fields default to zero.
 */
package com.renrorix.chatapp.network.dto

data class CheckContactsResult(
    val total: Int = 0,
    val registered: Int = 0
)
