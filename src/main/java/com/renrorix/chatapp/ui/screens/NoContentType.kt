/*
 * A function object that maps any item, including null, to null.
 */
package com.renrorix.chatapp.ui.screens

private object NoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}
