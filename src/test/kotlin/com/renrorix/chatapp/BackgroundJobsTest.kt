/*
 * Robolectric tests for work done while the user is away from the screen: the heartbeat, the start
 * after boot, message, group and friend-request notifications, the launcher badge, vendor push
 * tokens and WeChat's payment answer. Three rules run in order: standIn sets up the server, ui
 * launches the app and system supplies SystemServices. Tests call system.startRequested() before
 * waiting on anything the app's services do. Most tests log in with ui.loggedIn and act as another
 * account through OtherUser. They move the activity to CREATED to put the app in the background,
 * then poll the main looper until a notification or a server field shows the result.
 */
package com.renrorix.chatapp

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.net.ConnectivityManager
import android.os.Bundle
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.Lifecycle
import androidx.test.platform.app.InstrumentationRegistry
import android.os.Looper
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.notification.NotificationHelper
import com.renrorix.chatapp.push.HonorPushManager
import com.renrorix.chatapp.push.OppoPushManager
import com.renrorix.chatapp.push.VivoPushManager
import com.renrorix.chatapp.push.XiaomiPushManager
import com.renrorix.chatapp.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.renrorix.chatapp.service.HeartbeatService
import com.renrorix.chatapp.service.MessagePollingService
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlinx.coroutines.runBlocking
import com.renrorix.chatapp.data.local.LocalMessageRepository
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowSystemClock

/** What runs without the user: the heartbeat, the start after a reboot, notifications, push tokens, WeChat's answers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackgroundJobsTest {
    @get:Rule(order = 0) val standIn = StandInServer()
    @get:Rule(order = 1) val ui = startApp()
    @get:Rule(order = 2) val system = SystemServices()

    /**
     * Read through the activity each time, so it follows whatever activity the ui rule holds at
     * that moment.
     */
    private val app get() = ui.activity.application

    /** The services the app asked the system to start since the last call. */
    private fun requested() = generateSequence { shadowOf(app).nextStartedService }.map { it.component?.className }.toSet()

    @Test
    fun theHeartbeatKeepsTheUserOnline() {
        val me = ui.loggedIn(standIn, "13400000001")
        val user = standIn.server.store.users.getValue(me)
        system.startRequested()
        // Setting lastSeen to 0 makes the user offline on the server, so only a beat within the
        // next 31 s of looper time can make isOnline true again.
        user.lastSeen = 0
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        ui.eventually { standIn.server.store.isOnline(user) }
    }

    @Test
    fun afterARebootOnlyALoggedInConsentingUsersServicesStart() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)
        // This first call drains earlier requests, so only what the boot broadcast asks for is
        // compared. Logged out, it must ask for nothing.
        requested()
        app.sendBroadcast(boot)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptySet<String>(), requested())

        ui.loggedIn(standIn, "13400000011")
        // Drained again before the second broadcast. Logged in, exactly the polling and heartbeat
        // services are expected.
        requested()
        app.sendBroadcast(boot)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(setOf(MessagePollingService::class.java.name, HeartbeatService::class.java.name), requested())
    }

    /** The notification showing [text], once the app in the background has posted it. */
    private fun notification(text: String): Notification {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun shown() = notifications.allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TEXT) == text }
        // Up to 150 rounds 100 ms apart, about 15 s, idling the main looper each round. The real
        // sleeps give work off the main thread time to finish.
        repeat(150) { if (shown() == null) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() } }
        return shown() ?: throw AssertionError("no notification showing $text")
    }

    /** A tap on [notification] hands its intent to the app, which comes back to the foreground. */
    private fun open(notification: Notification) {
        // Sending the PendingIntent only records an activity start. The recorded intent is then
        // handed to the resumed activity as onNewIntent.
        notification.contentIntent.send()
        val opened = shadowOf(app).nextStartedActivity
        ui.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(ui.activity, opened)
    }

    /** Logs in with [phone], befriends 小红 ([hers]) and, once the sync has seen that, leaves the app; returns 小红. */
    private fun inTheBackgroundWithAFriend(phone: String, hers: String): OtherUser {
        val me = ui.loggedIn(standIn, phone)
        val hong = OtherUser(standIn, hers, "小红").apply { befriend(me) }
        system.startRequested()
        // The greeting appearing shows that the sync has seen the friendship before the app goes
        // to the background.
        ui.waitForText("我们已经是好友了，开始聊天吧", timeoutMs = 15_000)
        ui.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // myId holds the logged-in user's id, which the tests then use as the receiver.
        hong.myId = me
        return hong
    }

    @Test
    fun aMessageInTheBackgroundShowsANotificationThatOpensTheChat() {
        val hong = inTheBackgroundWithAFriend("13400000021", "13400000022")
        hong.sendText(hong.myId, "后台消息")

        val notification = notification("后台消息")
        assertEquals("小红", notification.extras.getString(Notification.EXTRA_TITLE))
        open(notification)
        ui.waitForText("后台消息")
        // A node with a set-text action means the chat screen with its input field is open, not
        // just a list that shows the text.
        ui.onNode(hasSetTextAction()).assertExists()
    }

    @Test
    fun withoutDetailsOrSoundANotificationNamesTheSenderButNotTheTextSilently() {
        val hong = inTheBackgroundWithAFriend("13400000081", "13400000082")
        // Both switches change after the friendship is set up and before the message, so the
        // notification carries the generic text instead of the message.
        SessionManager.showDetail = false
        SessionManager.soundEnabled = false
        hong.sendText(hong.myId, "悄悄话")
        val shown = notification("您收到一条新消息")
        assertEquals("小红", shown.extras.getString(Notification.EXTRA_TITLE))
        // the channel keeps the sound it was made with: the notification itself must not alert
        assertEquals(Notification.GROUP_ALERT_SUMMARY, shown.groupAlertBehavior)
        // A group summary would still alert under GROUP_ALERT_SUMMARY, so this notification must
        // not be one.
        assertFalse(shown.flags and Notification.FLAG_GROUP_SUMMARY != 0)
    }

    @Test
    fun onAnHonorPhoneAMessageInTheBackgroundReportsTheUnreadCountForTheBadge() {
        // The brand is set before anything else runs, so every later check in this test sees it.
        ShadowBuild.setBrand("HONOR")
        val hong = inTheBackgroundWithAFriend("13400000101", "13400000102")
        val user = standIn.server.store.users.getValue(hong.myId)
        hong.sendText(hong.myId, "角标消息")
        hong.sendText(hong.myId, "又一条")
        // unread: the two and the chat's first message ("我们已经是好友了…")
        repeat(150) { if (user.badgeCount != 3) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals(3, user.badgeCount)
    }

    @Test
    fun withNewMessageNotificationsOffAMessageShowsNoneUntilTheyAreOn() {
        val hong = inTheBackgroundWithAFriend("13400000091", "13400000092")
        SessionManager.notificationEnabled = false
        hong.sendText(hong.myId, "静音时的话")
        val local = LocalMessageRepository.getInstance(app)
        // With notifications off, the test waits until the local store holds the message, which
        // proves the sync ran, and only then turns them back on.
        ui.eventually(15_000) { runBlocking { local.getAllLocalChats() }.any { it.lastMessage == "静音时的话" } }
        SessionManager.notificationEnabled = true
        hong.sendText(hong.myId, "打开后的话")
        notification("打开后的话") // shown after the first one's round
        val texts = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }
        // The message that came in while notifications were off must not be notified late once
        // they are back on.
        assertFalse("静音时的话" in texts)
    }

    @Test
    fun aGroupMessageInTheBackgroundShowsANotificationThatOpensTheRoom() {
        val me = ui.loggedIn(standIn, "13400000041")
        val hong = OtherUser(standIn, "13400000042", "小红").apply { befriend(me) }
        val group = hong.createGroup("周末爬山", me)
        system.startRequested()
        ui.waitForText("周末爬山", timeoutMs = 15_000)
        // the first sync of the group's messages only stores them: the next one notifies
        ui.eventually { app.getSharedPreferences("message_polling", 0).contains("last_group_sync_time_$me") }
        ui.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        hong.sendGroupText(group, "几点出发")

        // The expected text puts the sender's name before the message, with the group name as
        // title and chatapp_messages as channel.
        val notification = notification("小红: 几点出发")
        assertEquals("周末爬山", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("chatapp_messages", notification.channelId)
        open(notification)
        // useUnmergedTree also finds text whose node is merged into a parent's semantics.
        ui.eventually { ui.onAllNodesWithText("几点出发", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        ui.onNode(hasSetTextAction()).assertExists()
    }

    @Test
    fun aFriendRequestInTheBackgroundShowsANotificationThatOpensTheNewFriends() {
        val me = ui.loggedIn(standIn, "13400000111").also { system.startRequested() }
        // Waits until the sync has stored the friend requests it saw under this key, so the
        // request made next counts as new.
        ui.eventually { app.getSharedPreferences("message_polling", 0).contains("seen_friend_requests_$me") }
        ui.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        OtherUser(standIn, "13400000112", "小刚").askToBeFriends(me, "我是小刚")

        val notification = notification("我是小刚")
        assertEquals("小刚", notification.extras.getString(Notification.EXTRA_TITLE))
        open(notification)
        ui.waitForText("新的朋友")
        ui.waitForText("我是小刚")
    }

    @Test
    fun goingToTheBackgroundPutsTheUnreadTotalOnTheIcon() {
        val me = ui.loggedIn(standIn, "13400000031")
        val hong = OtherUser(standIn, "13400000032", "小红")
        hong.sendText(me, "一")
        hong.sendText(me, "二")
        // Both messages arrive while the app is in front, and the tab shows 2 unread before the
        // app is put in the background.
        ui.waitForText("消息(2)", timeoutMs = 15_000)
        ui.activityRule.scenario.moveToState(Lifecycle.State.CREATED)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun badge() = notifications.allNotifications.firstOrNull { it.channelId == NotificationHelper.BADGE_CHANNEL_ID }
        // Up to 100 rounds of 100 ms. The badge notification on BADGE_CHANNEL_ID carries the
        // unread total in its number field.
        repeat(100) { if (badge() == null) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() } }
        assertEquals(2, badge()!!.number)
    }

    @Test
    fun theHeartbeatBeatsAtOnceWhenTheNetworkComesBack() {
        val user = standIn.server.store.users.getValue(ui.loggedIn(standIn, "13400000071"))
        system.startRequested()
        // the beat the start sends, then none for 30 s (the looper's clock stands still from here)
        shadowOf(Looper.getMainLooper()).idle()
        // The real sleep lets the first beat reach the server before lastSeen is reset, so only a
        // later beat can mark the user online.
        Thread.sleep(500)
        user.lastSeen = 0
        val network = ShadowNetwork.newInstance(1)
        // Each registered network callback gets a loss and then a return of the same network, and
        // that return has to set off the immediate beat.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks.forEach {
            it.onLost(network)
            it.onAvailable(network)
        }
        // The wait is at most about 5 s, so a pass has to come from the network's return and not
        // from the regular beat.
        repeat(50) { if (!standIn.server.store.isOnline(user)) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() } }
        assertTrue(standIn.server.store.isOnline(user))
    }

    @Test
    fun thePhonesPushServiceGivesATokenReportedAfterLoginAtMostEveryTenMinutes() {
        // what App.onCreate does, on a Xiaomi phone
        ShadowBuild.setManufacturer("Xiaomi")
        // All four inits run, and the saved brand "xiaomi" shows that the one matching the
        // manufacturer set above took effect.
        listOf(HonorPushManager::init, OppoPushManager::init, VivoPushManager::init, XiaomiPushManager::init).forEach { it(app) }
        shadowOf(Looper.getMainLooper()).idle()
        val saved = app.getSharedPreferences("push_token_prefs", Context.MODE_PRIVATE)
        assertEquals("xiaomi", saved.getString("vendor_push_brand", ""))

        val user = standIn.server.store.users.getValue(ui.loggedIn(standIn, "13400000051"))
        // the token saved before login is reported at login
        ui.eventually { user.pushToken == saved.getString("vendor_push_token", "") }
        assertEquals("xiaomi", user.pushBrand)

        // coming back reports it again only 10 minutes after the last report
        fun backToTheApp() = ui.activityRule.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        // The server's token is cleared so that a new report shows. A return within 10 minutes,
        // followed by 1 s of idling, must leave it empty.
        user.pushToken = ""
        backToTheApp()
        repeat(10) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals("", user.pushToken)
        // Moving the system clock forward 10 minutes reaches the limit, so the next return reports
        // the token again.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10))
        backToTheApp()
        ui.eventually { user.pushToken == saved.getString("vendor_push_token", "") }
    }

    /** [resp] as WeChat sends it back: to this app's entry activity, through the SDK's message channel. */
    private fun fromWechat(resp: BaseResp): Intent {
        // A ContextWrapper that reports WeChat's package name makes the SDK's send look as if it
        // came from WeChat.
        val wechat = object : ContextWrapper(app) { override fun getPackageName() = "com.tencent.mm" }
        MMessageActV2.send(wechat, MMessageActV2.Args().apply {
            targetPkgName = app.packageName
            targetClassName = WXEntryActivity::class.java.name
            content = "weixin://sendresp"
            bundle = Bundle().also { resp.toBundle(it) }
        })
        // Robolectric records the started activity instead of launching it. The SDK's message
        // token extra is added to that recorded intent before it builds WXEntryActivity.
        return shadowOf(app).nextStartedActivity.putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG)
    }

    @Test
    @Config(qualifiers = "w360dp-h760dp") // the pay page's button needs a phone's height
    fun wechatsAnswerEndsTheWaitingPaymentAsPaid() {
        // WeChat is installed: signed with the certificate the SDK checks for, naming the activity that takes payments
        val certificate = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
            .getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null) as String
        // installPackage registers this PackageInfo with Robolectric's package manager, so a
        // lookup of the package by name returns these signatures and this metadata.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.tencent.mm"
            signatures = arrayOf(Signature(certificate))
            applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.PayEntry") }
            }
        })
        ui.loggedIn(standIn, "13400000061")
        ui.tap("我")
        ui.tap("会员")
        // The agreement checkbox is ticked through its icon description before the plan is chosen.
        ui.tapIcon("协议勾选")
        ui.tap("立即开通年会员")
        ui.tap("微信支付")
        ui.tap("确认支付 ¥99")
        // the app hands the order to WeChat and waits for its answer
        ui.eventually { shadowOf(app).nextStartedActivity?.component?.packageName == "com.tencent.mm" }
        // The activity is built with a PayResp carrying ERR_OK as WeChat's success answer.
        // create() runs it, and the waiting pay screen must then show the VIP success text.
        Robolectric.buildActivity(WXEntryActivity::class.java, fromWechat(PayResp().apply { errCode = BaseResp.ErrCode.ERR_OK })).create()
        ui.waitForText("恭喜您成为VIP会员")
    }
}
