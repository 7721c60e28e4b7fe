package com.renrorix.chatapp.ui.screens

/**
 * Adapts an (index, item) key function to an index-only one. An out-of-range index throws.
 */
class ItemKey(
    private val key: (Int, Any) -> Any?,
    private val items: List<Any>
) : Function1<Int, Any?> {
    /** Keys by the item alone; the key must be non-null. */
    constructor(key: (Any?) -> Any, items: List<Any>) : this({ _, item -> key(item) }, items)

    override operator fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
