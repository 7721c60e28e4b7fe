package com.renrorix.chatapp.ui.screens

// Default item key for lazy lists: no key
private object NullItemKey : (Any?) -> Nothing? {
    /**
     * The Nothing? return type means this can only return null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
