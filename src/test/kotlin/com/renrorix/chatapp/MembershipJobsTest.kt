/*
 * Walks the membership and payment screens against `StandInServer`, whose `Store` holds orders,
 * plans and users; tests read and change it directly under `synchronized(store)`. No payment ever
 * completes on its own, so the tests check that orders stay "pending". `markOrderPaid` plays the
 * part of a provider's notice, marking an order paid and making its target a member. `plans` and
 * `websiteConfig` are shared, so tests that change them put them back in `finally`.
 */
package com.renrorix.chatapp

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextInput
import com.renrorix.chatapp.network.Result
import com.renrorix.chatapp.network.UserRepository
import com.renrorix.chatapp.stub.Order
import com.renrorix.chatapp.stub.Store
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import com.renrorix.chatapp.stub.paymentData
import com.renrorix.chatapp.stub.plans
import com.renrorix.chatapp.stub.websiteConfig
import java.util.logging.Handler
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Membership and payment: plans, paying (never completed: no payment provider answers), records, paying for a friend. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// the pay page does not scroll: on the default 470dp-high screen its pay button gets no height; a phone's height
@Config(qualifiers = "w360dp-h760dp")
class MembershipJobsTest {
    /**
     * Outermost rule: the server is running before the app starts.
     */
    @get:Rule(order = 0) val standIn = StandInServer()
    @get:Rule(order = 1) val ui = startApp()

    /**
     * A getter, so each use reads the current server's store.
     */
    private val store get() = standIn.server.store

    /**
     * Locks the same monitor as `markOrderPaid`, so it never sees an order half updated.
     */
    private fun ordersOf(payer: String): List<Order> = synchronized(store) { store.paymentData.orders.filter { it.payerId == payer } }

    private fun openMembership() {
        ui.tap("我")
        ui.tap("会员")
        ui.waitForText("选择套餐")
    }

    private fun openYearlyPayPage() {
        openMembership()
        ui.tapIcon("协议勾选")
        ui.tap("立即开通年会员")
        ui.waitForText("支付方式")
    }

    @Test
    fun membershipShowsThePlansAtTheServersPricesAndTheUsersState() {
        val yearly = plans.getValue("yearly")
        // Raises the yearly price to 88 for this test only; the `finally` restores it for other
        // tests.
        synchronized(store) { plans["yearly"] = yearly.copy(price = 88.0) }
        try {
            ui.loggedIn(standIn, "13600000001")
            openMembership()
            ui.waitForText("您当前还不是会员")
            // The monthly price stays at its stored value.
            ui.waitForText("¥9.9/月")
            // A price of 88.0 shows as "¥88", with no decimals.
            ui.waitForText("¥88/年")
        } finally {
            synchronized(store) { plans["yearly"] = yearly }
        }
    }

    @Test
    fun payingWithWechatSaysWechatIsMissingAndTheOrderStaysUnpaid() {
        val me = ui.loggedIn(standIn, "13600000011")
        openMembership()
        ui.tap("立即开通年会员")
        // Without the agreement ticked, paying is refused with this notice.
        ui.waitForText("请先勾选同意《会员服务协议》")
        ui.tapIcon("协议勾选")
        ui.tap("立即开通年会员")
        ui.tap("微信支付")
        ui.tap("确认支付 ¥99")
        ui.waitForText("支付未完成")
        ui.waitForText("未安装微信客户端")
        // Exactly one order, by the WeChat app method, still pending.
        assertEquals(listOf("wechat_app" to "pending"), ordersOf(me).map { it.paymentMethod to it.status })
    }

    @Test
    fun payingWithAlipayEndsUnpaid() {
        val me = ui.loggedIn(standIn, "13600000021")
        openYearlyPayPage()
        ui.tap("确认支付 ¥99")
        ui.waitForText("支付未完成")
        // The Alipay path fails with its own message and leaves the order unpaid.
        ui.waitForText("支付宝不可用，订单未支付")
        assertEquals(listOf("alipay" to "pending"), ordersOf(me).map { it.paymentMethod to it.status })
    }

    @Test
    fun theQrCodeFlowPollsTheServerAndNeverSeesTheOrderPaid() {
        val me = ui.loggedIn(standIn, "13600000031")
        // Starts collecting before the pay page opens, so no poll is missed.
        val polls = countRequests("pay_result")
        openYearlyPayPage()
        ui.tap("微信扫码支付")
        ui.tap("确认支付 ¥99")
        ui.waitForText("请使用微信扫一扫完成支付，正在等待支付结果…")
        // every 3 s
        ui.eventually { polls.size >= 2 }
        ui.waitForText("请使用微信扫一扫完成支付，正在等待支付结果…")
        // "我已支付" asks once more and, with the order unpaid, reports "支付未完成".
        ui.tap("我已支付")
        ui.waitForText("支付未完成")
        assertEquals(listOf("wechat_native" to "pending"), ordersOf(me).map { it.paymentMethod to it.status })
    }

    @Test
    fun paymentRecordsListTheOrdersWithTheirStates() {
        val me = ui.loggedIn(standIn, "13600000041")
        // Creates orders directly through the repository as the logged-in user; only the monthly
        // one is marked paid.
        val monthly = runBlocking { UserRepository.createOrder("monthly", "alipay") as Result.Success }.data
        runBlocking { UserRepository.createOrder("yearly", "wechat_native") }
        store.markOrderPaid(monthly.order_id)
        openMembership()
        ui.tap("支付记录")
        ui.waitForText("月会员")
        ui.waitForText("已支付")
        ui.waitForText("年会员")
        ui.waitForText("待支付")
        // The "wechat_native" order is listed as "微信扫码".
        ui.waitForText("支付方式：微信扫码")
    }

    @Test
    fun payForAFriendFromTheirPage() {
        val me = ui.loggedIn(standIn, "13600000051")
        val hong = OtherUser(standIn, "13600000052", "小红")
        hong.befriend(me)
        ui.tap("通讯录")
        ui.tap("小红")
        ui.tap("为好友开通会员")
        ui.waitForText("确认支付 ¥99")
        ui.tap("确认支付 ¥99")
        ui.waitForText("支付未完成")
        val order = ordersOf(me).single()
        // The order is paid by the user but targets 小红.
        assertEquals(listOf(hong.id, "pending"), listOf(order.targetUserId, order.status))
        // While the order is pending, 小红 does not become a member.
        assertFalse(synchronized(store) { store.users.getValue(hong.id).isMember })
    }

    @Test
    fun theMembershipAgreementOpensFromTheMembershipPage() {
        ui.loggedIn(standIn, "13600000061")
        openMembership()
        ui.tap("开通即表示同意《会员服务协议》")
        ui.waitForText("用户协议")
        ui.waitForText("会员服务", substring = true)
    }

    @Test
    fun anOrderPaidInTheTestMakesAMemberAndMemberOnlyChatOpens() {
        // Turns on member-only chat for this test; the `finally` turns it off again.
        synchronized(store) { websiteConfig["member_only_chat"] = true }
        try {
            val me = ui.loggedIn(standIn, "13600000071")
            OtherUser(standIn, "13600000072", "小红").befriend(me)
            ui.tap("通讯录")
            ui.tap("小红")
            ui.tap("发消息")
            ui.eventually { ui.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            ui.onNode(hasSetTextAction()).performTextInput("会员你好")
            ui.tap("发送")
            // Neither side is a member, so the send is refused with an offer to sign up.
            ui.waitForText("您和对方都不是会员", substring = true)
            ui.tap("去开通")
            ui.tapIcon("协议勾选")
            ui.tap("立即开通年会员")
            ui.tap("微信扫码支付")
            ui.tap("确认支付 ¥99")
            ui.waitForText("请使用微信扫一扫完成支付，正在等待支付结果…")
            // Marks the user's only order paid while the QR page is still polling.
            store.markOrderPaid(ordersOf(me).single().id)
            // the next poll sees the order paid
            ui.waitForText("恭喜您成为VIP会员")
            ui.tap("确定")
            ui.waitForText("会员有效期至", substring = true)
            ui.back()
            // Waits for the chat's input to be back after leaving the membership page.
            ui.eventually { ui.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
            ui.onNode(hasSetTextAction()).performTextInput("会员你好")
            ui.tap("发送")
            // Matches the text outside the input, i.e. the sent message in the list.
            ui.eventually { ui.onAllNodes(hasText("会员你好") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        } finally {
            synchronized(store) { websiteConfig["member_only_chat"] = false }
        }
    }

    /** The stand-in's requests whose address contains [path], as they come (its log at FINE level). */
    private fun countRequests(path: String): List<String> {
        // Synchronized, because the handler may be called on the server's threads while the test
        // reads the list.
        val seen = java.util.Collections.synchronizedList(mutableListOf<String>())
        Logger.getLogger(com.renrorix.chatapp.stub.StubServer.LOGGER_NAME).apply {
            // FINE lets the server's request lines through to the handler.
            level = Level.FINE
            addHandler(object : Handler() {
                // Keeps only messages containing `path`; a record with no message is skipped.
                override fun publish(record: LogRecord) { record.message?.takeIf { path in it }?.let { seen += it } }
                override fun flush() {}
                override fun close() {}
            })
        }
        return seen
    }
}

/**
 * Only a test marks an order paid: it marks the order paid, as a payment provider's notice would, and makes its target
 * a member for the plan's months from now.
 */
fun Store.markOrderPaid(orderId: String) = synchronized(this) {
    // `first` throws if no order has this id.
    val order = paymentData.orders.first { it.id == orderId }
    order.status = "paid"
    // Expiry is now plus the plan's months, formatted as "yyyy-MM-dd HH:mm:ss"; for a 12-month
    // plan that is twelve months from the moment of the call.
    val expire = LocalDateTime.now().plusMonths(order.plan.months.toLong()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
    // The target, not the payer, becomes a member, so an order paid for a friend makes the friend
    // a member.
    users.getValue(order.targetUserId).apply { isMember = true; memberExpire = expire; paidMemberExpire = expire }
}
