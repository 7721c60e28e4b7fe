package com.renrorix.chatapp.ui.screens

// Default content type for list items: every item has no content type.
class ItemsDefault1 : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
