/*
 * A key function that yields null for every item, whatever its value.
 */
package com.renrorix.chatapp.ui.screens

private object NewFriendItemDefaultKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? = null
}
