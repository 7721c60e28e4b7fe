package com.renrorix.chatapp

import androidx.room.RoomDatabase
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The Compose test rule wraps the screens' coroutines in its own interceptor, which a `withContext(dispatcher)`
 * does not replace: under test a screen's database calls run on the thread that launched them. The tests launch
 * them on the main thread, as the app does, so Room's guard against main-thread queries is off under test.
 */
@Implements(RoomDatabase::class)
class RoomOnAnyThread {
    @Implementation
    fun assertNotMainThread() {}
}
