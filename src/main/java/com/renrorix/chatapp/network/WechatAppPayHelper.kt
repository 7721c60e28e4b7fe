/*
 * Turns the WeChat SDK's callback-based payment into one suspending call. pay initialises the
 * shared IWXAPI if needed, stores a CompletableDeferred in pendingPay, sends a PayReq and waits.
 * onPayResult completes that deferred and clears it. Only one payment is tracked at a time.
 */
package com.renrorix.chatapp.network

import android.content.Context
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeout

object WechatAppPayHelper {

    const val APP_ID = "YOUR_WECHAT_APP_ID"

    private var api: IWXAPI? = null
    /**
     * Volatile because onPayResult may run on a different thread from the suspended pay.
     */
    @Volatile
    private var pendingPay: CompletableDeferred<WechatPayResult>? = null

    fun init(context: Context) {
        // Makes init idempotent; the application context keeps this singleton from holding an
        // Activity.
        if (api != null) return
        api = WXAPIFactory.createWXAPI(context.applicationContext, APP_ID, true).also {
            it.registerApp(APP_ID)
        }
    }

    fun isAvailable(): Boolean {
        val wxApi = api ?: return false
        return wxApi.isWXAppInstalled
    }

    suspend fun pay(context: Context, params: WechatPayParams): WechatPayResult {
        init(context)
        val wxApi = api ?: return WechatPayResult(false, "未安装微信客户端")
        if (!wxApi.isWXAppInstalled) {
            return WechatPayResult(false, "未安装微信客户端")
        }
        val deferred = CompletableDeferred<WechatPayResult>()
        // Set before sendReq so an early callback finds it; a second pay replaces it, so the
        // earlier caller times out.
        pendingPay = deferred
        val req = PayReq().apply {
            appId = APP_ID
            partnerId = params.partnerId
            prepayId = params.prepayId
            nonceStr = params.nonceStr
            timeStamp = params.timeStamp
            packageValue = "Sign=WXPay"
            sign = params.sign
            extData = params.outTradeNo
        }
        val sent = wxApi.sendReq(req)
        if (!sent) {
            pendingPay = null
            return WechatPayResult(false, "拉起微信支付失败")
        }
        return try {
            // The limit is 180 000 ms, three minutes; the timeout or any other exception falls to
            // the failure result below.
            withTimeout(180_000) {
                deferred.await()
            }
        } catch (e: Exception) {
            pendingPay = null
            WechatPayResult(false, "支付超时或被中断")
        }
    }

    @JvmStatic
    fun onPayResult(errCode: Int, errStr: String?) {
        // A late callback with nothing pending is ignored; clearing before complete turns a
        // repeated callback into a no-op.
        val deferred = pendingPay ?: return
        pendingPay = null
        deferred.complete(
            when (errCode) {
                0 -> WechatPayResult(true, "支付成功")
                -2 -> WechatPayResult(false, "用户取消支付")
                else -> WechatPayResult(false, errStr ?: "支付失败($errCode)")
            }
        )
    }
}
