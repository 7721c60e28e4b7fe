package com.renrorix.chatapp

import android.content.Intent
import android.os.Looper
import com.renrorix.chatapp.service.HeartbeatService
import com.renrorix.chatapp.service.MessagePollingService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** What runs without the user: the heartbeat, and the start after a reboot. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundJobsTest {
    @get:Rule(order = 0) val standIn = StandInServer()
    @get:Rule(order = 1) val ui = startApp()
    @get:Rule(order = 2) val system = SystemServices()

    private val app get() = ui.activity.application

    /** The services the app asked the system to start since the last call. */
    private fun requested() = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toSet()

    @Test
    fun theHeartbeatKeepsTheUserOnline() {
        val me = ui.loggedIn(standIn, "13400000001")
        val user = standIn.server.store.users.getValue(me)
        system.startRequested()
        user.lastSeen = 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        ui.eventually { standIn.server.store.isOnline(user) }
    }

    @Test
    fun afterARebootOnlyALoggedInConsentingUsersServicesStart() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)
        requested()
        app.sendBroadcast(boot)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptySet<String>(), requested())

        ui.loggedIn(standIn, "13400000011")
        requested()
        app.sendBroadcast(boot)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf(MessagePollingService::class.java.name, HeartbeatService::class.java.name), requested())
    }
}
