package com.renrorix.chatapp.ui.screens

// Default content type for list items: every item has no content type.
class NullContentType : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item gets the same null content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
