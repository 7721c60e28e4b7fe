package com.renrorix.chatapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import android.os.Looper
import com.renrorix.chatapp.notification.NotificationHelper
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

    @Test
    fun aMessageInTheBackgroundShowsANotificationThatOpensTheChat() {
        val me = ui.loggedIn(standIn, "13400000021")
        val hong = OtherUser(standIn, "13400000022", "小红").apply { befriend(me) }
        system.startRequested()
        ui.waitForText("我们已经是好友了，开始聊天吧", timeoutMs = 15_000)
        ui.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        hong.sendText(me, "后台消息")

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun shown() = notifications.allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TEXT) == "后台消息" }
        repeat(150) { if (shown() == null) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() } }
        val notification = shown()!!
        assertEquals("小红", notification.extras.getString(Notification.EXTRA_TITLE))

        // a tap hands the notification's intent to the app, which opens that chat
        notification.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        ui.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(ui.activity, opened)
        ui.waitForText("后台消息")
        ui.onNode(hasSetTextAction()).assertExists()
    }

    @Test
    fun goingToTheBackgroundPutsTheUnreadTotalOnTheIcon() {
        val me = ui.loggedIn(standIn, "13400000031")
        val hong = OtherUser(standIn, "13400000032", "小红")
        hong.sendText(me, "一")
        hong.sendText(me, "二")
        ui.waitForText("消息(2)", timeoutMs = 15_000)
        ui.activityRule.scenario.moveToState(Lifecycle.State.CREATED)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun badge() = notifications.allNotifications.firstOrNull { it.channelId == NotificationHelper.BADGE_CHANNEL_ID }
        repeat(100) { if (badge() == null) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals(2, badge()!!.number)
    }
}
