/*
 * Checks the home tab's conversation list: arrival order, unread counts on the "消息" tab, pin, mute
 * and delete from the long-press menu, the top menu's entries, scroll-to-top, and syncing by
 * `MessagePollingService` once the app is in the background. Other users send through
 * `StandInServer`, and most checks poll with `ui.eventually` because messages arrive
 * asynchronously. Row order is read from the top edge of each name's node on screen.
 */
package com.renrorix.chatapp

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.Lifecycle
import com.renrorix.chatapp.data.local.LocalMessageRepository
import com.renrorix.chatapp.service.MessagePollingService
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.runBlocking
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The home tab: the conversation list as messages arrive, and what its long-press menu offers. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeJobsTest {
    @get:Rule(order = 0) val standIn = StandInServer()
    @get:Rule(order = 1) val ui = startApp()


    /**
     * Top edge in root coordinates; a smaller value means the row is higher on screen.
     */
    private fun top(text: String) = ui.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun messagesFromOthersArriveWithUnreadCounts() {
        val me = ui.loggedIn(standIn, "13700000001")
        val hong = OtherUser(standIn, "13700000002", "小红")
        hong.sendText(me, "你好呀")
        ui.waitForText("你好呀", timeoutMs = 15_000)
        // The tab's count follows unread messages: one so far.
        ui.waitForText("消息(1)")
        hong.sendText(me, "在吗")
        ui.waitForText("在吗", timeoutMs = 15_000)
        ui.waitForText("消息(2)")

        // the newest conversation rises to the top
        OtherUser(standIn, "13700000003", "小刚").sendText(me, "我也来了")
        // Checks existence first, because `top` fails when the node is missing.
        ui.eventually(15_000) { ui.onAllNodes(hasText("小刚")).fetchSemanticsNodes().isNotEmpty() && top("小刚") < top("小红") }
        hong.sendText(me, "还在吗")
        ui.eventually(15_000) { ui.onAllNodes(hasText("还在吗")).fetchSemanticsNodes().isNotEmpty() && top("小红") < top("小刚") }

        // opening and reading the chat clears its unread count
        ui.tap("小红")
        ui.waitForText("还在吗")
        ui.back()
        // Reading 小红's chat leaves only 小刚's message unread.
        ui.waitForText("消息(1)")

    }

    @Test
    fun pinMuteAndDeleteAConversation() {
        val me = ui.loggedIn(standIn, "13700000011")
        val hong = OtherUser(standIn, "13700000012", "小红")
        val gang = OtherUser(standIn, "13700000013", "小刚")
        hong.sendText(me, "第一条")
        ui.waitForText("第一条", timeoutMs = 15_000)
        gang.sendText(me, "第二条")
        ui.waitForText("第二条", timeoutMs = 15_000)
        ui.waitForText("消息(2)")

        ui.longPress("小红")
        ui.tap("置顶聊天")
        // Pinning lifts 小红 above 小刚.
        ui.eventually(10_000) { top("小红") < top("小刚") }

        ui.longPress("小刚")
        ui.tap("消息免打扰")
        // Muting removes 小刚's message from the tab count, from 2 to 1.
        ui.waitForText("消息(1)")

        ui.longPress("小刚")
        ui.tap("删除聊天")
        ui.eventually(10_000) { ui.onAllNodes(hasText("小刚")).fetchSemanticsNodes().isEmpty() }
        // Only 小刚's chat is deleted; 小红's remains.
        ui.onNodeWithText("小红").assertExists()
    }

    @Test
    fun theHomeMenuLeadsToAddFriendCreateGroupAndNearbyPeople() {
        ui.loggedIn(standIn, "13700000021")
        // Each pair is a menu item and a text that only its page shows.
        listOf("加好友/群" to "手机号/ID", "创建群聊" to "发起群聊", "附近的人" to "重新定位").forEach { (item, shown) ->
            ui.tapIcon("更多")
            ui.tap(item)
            ui.waitForText(shown)
            ui.back()
            // Confirms the return to the still-empty home list before the next item.
            ui.waitForText("暂无聊天")
        }
    }

    @Test
    fun tappingTheHomeTabOnHomeScrollsTheListToTheTop() {
        val me = ui.loggedIn(standIn, "13700000031")
        (1..8).forEach { OtherUser(standIn, "1370000004$it", "朋友$it").sendText(me, "第${it}条") }
        ui.waitForText("消息(8)", timeoutMs = 15_000)
        val list = ui.onNode(hasScrollToIndexAction())
        // The scroll position is the list's vertical axis range value, which is 0 at the top.
        fun offset() = list.fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value()
        list.performScrollToIndex(7)
        ui.eventually(5_000) { offset() > 0f }

        // Tapping the home tab while on home scrolls the list back up.
        ui.tap("消息")
        ui.eventually(10_000) { offset() == 0f }
    }

    @Test
    fun inTheBackgroundTheServiceKeepsSyncing() {
        val me = ui.loggedIn(standIn, "13700000051")
        val hong = OtherUser(standIn, "13700000052", "小红")
        // CREATED stops the activity, putting the app in the background.
        ui.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // the app asked for the polling service on going to the background; the system starts it
        val app = ui.activity.application
        // Drains started services until the polling service is found; `first` throws if it never
        // appears.
        val started = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == MessagePollingService::class.java.name }
        // Runs the service by hand, as the system would, with the intent the app sent.
        val service = Robolectric.buildService(MessagePollingService::class.java, started).create().startCommand(0, 1)

        hong.sendText(me, "后台也能收到")
        val repo = LocalMessageRepository.getInstance(app)
        ui.eventually(15_000) {
            // Checks the local store, since the activity is not showing anything.
            runBlocking { repo.getAllLocalChats().any { it.lastMessage == "后台也能收到" } }
        }
        service.destroy()
    }
}
