package com.renrorix.chatapp.ui.screens

private class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * Throws if index is outside items, and the key must be non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
