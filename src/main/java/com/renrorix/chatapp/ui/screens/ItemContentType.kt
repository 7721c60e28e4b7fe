package com.renrorix.chatapp.ui.screens

class ItemContentType(
    private val items: List<Any>,
    private val contentType: (Any?) -> Any? = { null }
) : Function1<Int, Any?> {
    /**
     * The item's content type, looked up by index; without a contentType function always null, so
     * every item reports the same content type.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
