package com.renrorix.chatapp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.SessionManager
import com.renrorix.chatapp.network.UserRepository
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Contacts and friends: the contacts tab, adding friends, requests, a friend's page, remarks, the blacklist. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactsJobsTest {
    @get:Rule(order = 0) val standIn = StandInServer()
    @get:Rule(order = 1) val ui = startApp()


    @Test
    fun addAFriendBySearchingTheirPhone() {
        ui.loggedIn(standIn, "13800000001")
        val hong = OtherUser(standIn, "13800000002", "小红")
        ui.tapIcon("更多")
        ui.tap("加好友/群")
        ui.type("手机号/ID", "13800000009")
        ui.tap("搜索")
        ui.waitForText("该用户不存在")
        ui.onNode(hasSetTextAction()).performTextReplacement("13800000002")
        ui.tap("搜索")
        ui.tap("小红")
        ui.waitForText("发送好友申请")
        ui.tap("发送")
        ui.waitUntil(10_000) { !hong.friendRequests().isEmpty }
    }
}
