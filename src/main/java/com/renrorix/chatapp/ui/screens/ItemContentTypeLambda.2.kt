package com.renrorix.chatapp.ui.screens

private class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * Looks up the item by index; unlike the key, null is allowed.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
