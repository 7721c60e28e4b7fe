package com.renrorix.chatapp.ui.util

import org.junit.Assert.assertEquals
import org.junit.Test

/** The previews that the conversation list shows for a message's content. */
class MessageFormatTest {
    @Test
    fun aVoiceMessagesUrlAndSecondsShowAsVoiceAndAMediaUrlByItsKind() {
        assertEquals("[语音]", MessageFormat.formatPreview("http://host/uploads/voice/a.m4a|3"))
        assertEquals("小红: [语音]", MessageFormat.formatPreview("小红: https://host/uploads/voice/a.m4a|12", isGroup = true))
        assertEquals("[图片]", MessageFormat.formatPreview("https://host/uploads/a.jpg"))
    }
}
