/*
 * Wraps a complaint's numeric id, which has no default and must be given.
 */
package com.renrorix.chatapp.network.dto

data class ComplaintIdDTO(val id: Long)
