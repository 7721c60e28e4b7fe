/*
 * Robolectric UI tests for contacts and friends: the contacts tab, adding friends, requests, a
 * friend's page with its switches, remarks, the blacklist and people nearby. Each test logs in
 * with its own phone number and sets up the other accounts through the StandInServer: friendships,
 * requests, profiles and reported locations. The nearby tests give the shadow location manager a
 * last known position and grant location permission in the shadow application. One test switches
 * websiteConfig's member-only flag for nearby and resets it in a finally block.
 */
package com.renrorix.chatapp

import android.Manifest
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.renrorix.chatapp.stub.websiteConfig
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Contacts and friends: the contacts tab, adding friends, requests, a friend's page, remarks, the blacklist. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ContactsJobsTest {
    @get:Rule(order = 0) val standIn = StandInServer()
    @get:Rule(order = 1) val ui = startApp()

    private fun openFriendPage(name: String) {
        ui.tap("通讯录")
        ui.tap(name)
        // The 发消息 button shows that the friend's page has opened.
        ui.waitForText("发消息")
    }

    @Test
    fun addAFriendBySearchingTheirPhone() {
        ui.loggedIn(standIn, "13800000001")
        val hong = OtherUser(standIn, "13800000002", "小红")
        ui.tapIcon("更多")
        ui.tap("加好友/群")
        ui.type("手机号/ID", "13800000009")
        ui.tap("搜索")
        ui.waitForText("该用户不存在")
        // Replaces the unknown number in the same field instead of appending to it.
        ui.onNode(hasSetTextAction()).performTextReplacement("13800000002")
        ui.tap("搜索")
        ui.tap("小红")
        ui.waitForText("发送好友申请")
        ui.tap("发送")
        // The request reaches 小红 on the server with the default message.
        ui.eventually { hong.friendRequests().any { it.asJsonObject["message"].asString == "你好，我是小明" } }
    }

    @Test
    fun theContactsTabListsFriendsAndLeadsToNewFriendsAndGroups() {
        val me = ui.loggedIn(standIn, "13800000011")
        OtherUser(standIn, "13800000012", "小红").befriend(me)
        OtherUser(standIn, "13800000013", "小刚").befriend(me)
        ui.tap("通讯录")
        ui.waitForText("小红")
        ui.waitForText("小刚")
        ui.waitForText("星标朋友")
        ui.tap("加好友")
        ui.waitForText("新的朋友")
        ui.back()
        ui.tap("群 ")
        ui.waitForText("群聊")
    }

    @Test
    fun aRequestWaitsInNewFriendsAndIsAccepted() {
        val me = ui.loggedIn(standIn, "13800000021")
        val hong = OtherUser(standIn, "13800000022", "小红")
        hong.askToBeFriends(me, "我是小红")
        ui.tap("通讯录")
        // The entry and its pending count merge into one node, so it must hold both 加好友 and 1.
        ui.eventually { ui.onAllNodes(hasText("加好友") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
        ui.tap("加好友")
        ui.tap("我是小红")
        ui.tap("同意")
        ui.waitForText("已添加")
        ui.back()
        ui.tap("消息")
        // After accepting, the request's message appears in the home list.
        ui.waitForText("我是小红")
        ui.tap("通讯录")
        ui.waitForText("小红")
    }

    @Test
    fun aRequestIsRejectedAndAnotherDeleted() {
        val me = ui.loggedIn(standIn, "13800000031")
        OtherUser(standIn, "13800000032", "小红").askToBeFriends(me, "小红来了")
        OtherUser(standIn, "13800000033", "小刚").askToBeFriends(me, "小刚来了")
        ui.tap("通讯录")
        ui.tap("加好友")
        ui.tap("小红来了")
        ui.tap("拒绝")
        ui.waitForText("已拒绝")
        // Long-pressing a request offers 删除, which removes it from the list.
        ui.longPress("小刚来了")
        ui.tap("删除")
        ui.gone("小刚来了")
    }

    @Test
    fun aFriendsPageOpensTheChatPinsMutesReportsAndDeletes() {
        val me = ui.loggedIn(standIn, "13800000041")
        OtherUser(standIn, "13800000042", "小红").befriend(me)
        openFriendPage("小红")
        ui.tap("发消息")
        ui.waitForText("我们已经是好友了，开始聊天吧")
        ui.back()
        ui.waitForText("置顶聊天")
        fun switch(i: Int) = ui.onAllNodes(isToggleable())[i]
        // getOrNull treats a switch that is not there as off instead of throwing.
        fun isOn(i: Int) = ui.onAllNodes(isToggleable()).fetchSemanticsNodes().getOrNull(i)
            ?.config?.get(SemanticsProperties.ToggleableState) == ToggleableState.On
        // Turns on the second switch, which pinning below turns off again.
        switch(1).scrolledTo().performClick()
        ui.eventually { isOn(1) }
        // pinning turns muting off
        switch(0).scrolledTo().performClick()
        ui.eventually { isOn(0) && !isOn(1) }
        ui.eventually { ShadowToast.getTextOfLatestToast() == "已置顶" }
        ui.tap("投诉举报")
        ui.waitForText("投诉", substring = true)
        ui.back()
        ui.tapIcon("更多")
        ui.tap("删除好友")
        ui.tap("删除")
        ui.eventually { ShadowToast.getTextOfLatestToast() == "已删除好友" }
        ui.tap("通讯录")
        // After deletion the friend is gone from contacts and from the home list.
        ui.gone("小红")
        // the chat with them went too
        ui.tap("消息")
        ui.gone("小红")
    }

    @Test
    fun aRemarkShowsInContactsHomeAndChat() {
        val me = ui.loggedIn(standIn, "13800000051")
        OtherUser(standIn, "13800000052", "小红").befriend(me)
        openFriendPage("小红")
        ui.tapIcon("更多")
        ui.waitForText("设置备注")
        ui.onNode(hasSetTextAction()).performTextInput("红红")
        ui.tap("保存")
        ui.tap("通讯录")
        ui.waitForText("红红")
        // the search finds the remark shown in the list
        ui.onNode(hasSetTextAction()).performTextInput("红红")
        // The search field also holds 红红, so the query excludes text fields to reach the list
        // entry.
        ui.onNode(hasText("红红") and !hasSetTextAction()).performClick()
        ui.waitForText("发消息")
        ui.back()
        ui.tap("消息")
        ui.waitForText("红红")
        ui.tap("红红")
        ui.waitForText("红红")
    }

    @Test
    fun blockAUserFromTheirPageAndUnblockInTheBlacklist() {
        val me = ui.loggedIn(standIn, "13800000061")
        OtherUser(standIn, "13800000062", "小红").befriend(me)
        openFriendPage("小红")
        ui.tap("加入黑名单")
        ui.tap("确定")
        ui.waitForText("移出黑名单")
        ui.back()
        ui.tap("我")
        ui.tap("个人信息")
        ui.tap("隐私设置")
        ui.tap("黑名单")
        ui.waitForText("小红")
        ui.tap("移出")
        ui.waitForText("黑名单为空")
    }

    /** A person whose phone told the stand-in's api/nearby where they are (latitude [lat], longitude 120.15). */
    private fun nearbyPerson(phone: String, name: String, gender: String, age: Int, lat: Double) = OtherUser(standIn, phone, name).apply {
        call("PUT", "api/profile", """{"gender":"$gender","age":$age}""")
        call("GET", "api/nearby?lat=$lat&lng=120.15")
    }

    /** Lets the app locate the phone at (30.27, 120.15) and opens 附近的人 from the home menu. */
    private fun openNearby() {
        shadowOf(ui.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // A nonzero time and a fix at (30.27, 120.15) make the app locate the phone there.
        shadowOf(ui.activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER,
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 30.27; longitude = 120.15; time = 1 })
        ui.tapIcon("更多")
        ui.tap("附近的人")
        // the list may first come from the cache an earlier test left in the process; 全部 loads it afresh
        ui.tap("全部")
    }

    @Test
    fun findPeopleNearbyFilterThemAndAskOneToBeFriends() {
        ui.loggedIn(standIn, "13800000071")
        nearbyPerson("13800000072", "远处的阿强", "男", 30, 30.30)
        // At 30.275 she is nearer the phone than 阿强 at 30.30, so she must be listed first.
        val mei = nearbyPerson("13800000073", "近处的阿美", "女", 25, 30.275)
        openNearby()
        ui.waitInList("远处的阿强")
        fun top(name: String) = ui.onNodeWithText(name).fetchSemanticsNode().boundsInRoot.top
        assertTrue(top("近处的阿美") < top("远处的阿强"))
        // The 女生 filter hides 阿强, who is 男.
        ui.tap("女生")
        ui.gone("远处的阿强")
        // Only 阿美 is left, so the first 添加好友 button is hers.
        ui.tap("添加好友")
        ui.waitForText("向 近处的阿美 发送好友申请")
        ui.tap("发送申请")
        ui.waitForText("已申请")
        ui.eventually { mei.friendRequests().any { it.asJsonObject["message"].asString == "你好，我是小明" } }
    }

    @Test
    fun whenNoOneNearbyFitsTheFilterTheListSaysSo() {
        ui.loggedIn(standIn, "13800000081")
        openNearby()
        ui.tap("年龄筛选")
        // No one is aged between 110 and 120, so the filtered list is empty.
        ui.type("最小年龄", "110")
        ui.type("最大年龄", "120")
        ui.tap("确定")
        ui.waitForText("附近暂无用户")
    }

    @Test
    fun withoutLocationPermissionNearbyAsksForIt() {
        ui.loggedIn(standIn, "13800000091")
        ui.tapIcon("更多")
        ui.tap("附近的人")
        ui.waitForText("未授予定位权限，请开启定位权限后查看附近的人")
        // Asking for the permission first shows a dialog explaining it.
        ui.eventually { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        assertEquals("定位权限说明", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // Confirming asks the system for the permission, which goes unanswered under Robolectric.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // the system never answers here: after the wait the page shows the denied card
        ui.waitForText("定位权限被拒绝")
    }

    @Test
    fun withNearbyForMembersOnlyANonMemberIsSentToMembership() {
        val store = standIn.server.store
        // websiteConfig is reached from the top level rather than through this test's server, so
        // the flag is set under the store's lock and set back to false in finally, even when the
        // test fails.
        synchronized(store) { websiteConfig["nearby_member_only"] = true }
        try {
            ui.loggedIn(standIn, "13800000101")
            nearbyPerson("13800000102", "附近的阿伟", "男", 33, 30.28)
            openNearby()
            ui.waitInList("附近的阿伟")
            ui.tap("附近的阿伟")
            // A non-member tapping a nearby person gets this prompt, and 去开通 leads to the plan
            // choice.
            ui.waitForText("开通会员后才能添加附近的人")
            ui.tap("去开通")
            ui.waitForText("选择套餐")
        } finally {
            synchronized(store) { websiteConfig["nearby_member_only"] = false }
        }
    }
}
