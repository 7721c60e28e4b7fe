// Stand-in for the app's backend (not the real one): membership plans and prices, the user's membership state,
// payment orders (for oneself or for a friend) with fake but well-formed Alipay / WeChat pay parameters, the pay
// result query and the order list. No payment provider stands behind it, so nothing here ever marks an order paid:
// a client's claim of success (pay_result with success=true) is answered with the order's real state. Only code
// that holds the Store (the tests) can change an order's status.
package com.renrorix.chatapp.stub

import java.net.URLEncoder
import java.security.MessageDigest
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.WeakHashMap

/** A membership plan: code ("monthly" / "yearly"), display name, price in yuan, length in months. */
data class Plan(val code: String, val name: String, val price: Double, val months: Int)

/** The plans on sale, by code. */
val plans = linkedMapOf(
    "monthly" to Plan("monthly", "月会员", 9.9, 1),
    "yearly" to Plan("yearly", "年会员", 99.0, 12),
)

val PAYMENT_METHODS = setOf("alipay", "wechat_app", "wechat_native")

/** One order. [targetUserId] is the member-to-be (the payer, or the friend paid for). */
class Order(
    val id: String,
    val payerId: String,
    val targetUserId: String,
    val plan: Plan,
    val paymentMethod: String,
    val createdAt: String,
) {
    /** "pending" until paid; "paid" only when set by code holding the Store. */
    var status = "pending"
}

class PaymentData {
    val orders = ArrayList<Order>()
    var nextSeq = 1
}

private val paymentDataByStore = WeakHashMap<Store, PaymentData>()

/** This store's orders. */
val Store.paymentData: PaymentData
    get() = paymentDataByStore.getOrPut(this) { PaymentData() }

/** WechatAppPayDTO as the client reads it. */
data class WechatAppPayDto(
    val app_id: String,
    val partner_id: String,
    val prepay_id: String,
    val nonce_str: String,
    val time_stamp: String,
    val sign: String,
    @com.google.gson.annotations.SerializedName("package") val package_value: String,
    val out_trade_no: String,
)

/** OrderDTO as the client reads it. */
data class OrderDto(
    val order_id: String,
    val amount: Double,
    val plan: String,
    val plan_name: String,
    val payment_method: String,
    val status: String,
    val pay_order_str: String,
    val code_url: String,
    val wechat_app: WechatAppPayDto?,
    val created_at: String,
    val target_user_id: String,
)

private const val FAKE_ALIPAY_APP_ID = "2021000000000000"
private const val FAKE_WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"
private const val FAKE_WECHAT_PARTNER_ID = "1900000000"

private fun priceText(p: Double): String = if (p == Math.floor(p)) p.toLong().toString() else p.toString()

private fun md5Upper(s: String): String =
    MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02X".format(it) }

private fun enc(s: String): String = URLEncoder.encode(s, Charsets.UTF_8)

/** An Alipay app-pay order string (key=value&…, values URL-encoded, a fake RSA2 sign). */
private fun alipayOrderString(o: Order): String {
    val params = linkedMapOf(
        "app_id" to FAKE_ALIPAY_APP_ID,
        "biz_content" to """{"out_trade_no":"${o.id}","total_amount":"${"%.2f".format(o.plan.price)}","subject":"${o.plan.name}","product_code":"QUICK_MSECURITY_PAY"}""",
        "charset" to "utf-8",
        "method" to "alipay.trade.app.pay",
        "sign_type" to "RSA2",
        "timestamp" to o.createdAt,
        "version" to "1.0",
    )
    params["sign"] = Store.randomHex(64)
    return params.entries.joinToString("&") { (k, v) -> "$k=${enc(v)}" }
}

private fun wechatAppParams(o: Order): WechatAppPayDto {
    val prepayId = "wx" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("ddHHmmss")) + Store.randomHex(10)
    val nonce = Store.randomHex(16)
    val timeStamp = (System.currentTimeMillis() / 1000).toString()
    val signBase = "appid=$FAKE_WECHAT_APP_ID&noncestr=$nonce&package=Sign=WXPay&partnerid=$FAKE_WECHAT_PARTNER_ID" +
        "&prepayid=$prepayId&timestamp=$timeStamp&key=${Store.randomHex(16)}"
    return WechatAppPayDto(FAKE_WECHAT_APP_ID, FAKE_WECHAT_PARTNER_ID, prepayId, nonce, timeStamp, md5Upper(signBase), "Sign=WXPay", o.id)
}

private fun orderDto(o: Order, withPayParams: Boolean) = OrderDto(
    order_id = o.id,
    amount = o.plan.price,
    plan = o.plan.code,
    plan_name = o.plan.name,
    payment_method = o.paymentMethod,
    status = o.status,
    pay_order_str = if (withPayParams && o.paymentMethod == "alipay") alipayOrderString(o) else "",
    code_url = if (withPayParams && o.paymentMethod == "wechat_native") "weixin://wxpay/bizpayurl?pr=" + Store.randomHex(4) else "",
    wechat_app = if (withPayParams && o.paymentMethod == "wechat_app") wechatAppParams(o) else null,
    created_at = o.createdAt,
    target_user_id = o.targetUserId,
)

fun Router.paymentRoutes() {
    get("api/membership") { c ->
        val u = c.requireUser()
        ok(mapOf("is_member" to u.isMember, "member_expire" to u.memberExpire))
    }

    // The plans' prices, as strings ("monthly_price" → "9.9").
    get("api/payment/config") { c ->
        c.requireUser()
        val config = linkedMapOf<String, String>()
        plans.values.forEach {
            config["${it.code}_price"] = priceText(it.price)
            config["${it.code}_name"] = it.name
        }
        ok(config)
    }

    post("api/payment/create_order") { c ->
        val u = c.requireUser()
        val plan = plans[c.str("plan").orEmpty()] ?: fail(400, "套餐不存在")
        val method = c.str("payment_method").orEmpty()
        if (method !in PAYMENT_METHODS) fail(400, "不支持的支付方式")
        val target = c.str("target_user_id").orEmpty()
        if (target.isNotEmpty() && target !in c.store.users) fail(404, "用户不存在")
        val data = c.store.paymentData
        val now = LocalDateTime.now()
        val id = "ORD" + now.format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "%04d".format(data.nextSeq++)
        val order = Order(id, u.id, target.ifEmpty { u.id }, plan, method, Store.now())
        data.orders += order
        ok(orderDto(order, withPayParams = true), "订单已创建")
    }

    // success=false asks for the order's state; success=true is the client's claim, which is not believed either:
    // the answer is always whether the order is paid.
    post("api/payment/pay_result") { c ->
        val u = c.requireUser()
        val id = c.str("order_id").orEmpty()
        val order = c.store.paymentData.orders.firstOrNull { it.id == id && it.payerId == u.id } ?: fail(404, "订单不存在")
        val paid = order.status == "paid"
        ok(mapOf("success" to paid, "status" to order.status), if (paid) "支付成功" else "订单未支付")
    }

    get("api/payment/orders") { c ->
        val u = c.requireUser()
        val page = c.queryParam("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = c.queryParam("size")?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val mine = c.store.paymentData.orders.filter { it.payerId == u.id }.asReversed()
        val list = mine.drop((page - 1) * size).take(size).map { orderDto(it, withPayParams = false) }
        ok(mapOf("list" to list, "total" to mine.size, "page" to page, "size" to size))
    }
}
