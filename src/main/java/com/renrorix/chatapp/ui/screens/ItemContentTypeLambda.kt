package com.renrorix.chatapp.ui.screens

class ItemContentTypeLambda(
    private val items: List<Any>
) : Function1<Int, Any?> {
    /**
     * Always null, so every item reports the same content type.
     */
    override operator fun invoke(index: Int): Any? {
        // Items have no content type; the lookup only checks the index.
        items[index]
        return null
    }
}
