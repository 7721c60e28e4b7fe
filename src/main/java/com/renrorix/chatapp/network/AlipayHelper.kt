package com.renrorix.chatapp.network

import android.app.Activity
import android.content.Context
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * message holds user-facing text or the SDK's memo.
 */
data class AlipayResult(
    val success: Boolean,
    val message: String,
)

object AlipayHelper {

    /**
     * The SDK needs no registration; kept so the pay screen can call it before paying.
     */
    fun init() {}

    /**
     * Pays the server-signed order string. payV2 blocks, so it runs on Dispatchers.IO; it needs the
     * current Activity. resultStatus 9000 means success and 6001 user cancel; others use the memo.
     */
    suspend fun pay(context: Context, orderStr: String): AlipayResult {
        val activity = context as? Activity ?: return AlipayResult(false, "拉起支付宝失败")
        val result = withContext(Dispatchers.IO) { PayTask(activity).payV2(orderStr, true) }
        val status = result["resultStatus"]
        return when (status) {
            "9000" -> AlipayResult(true, "支付成功")
            "6001" -> AlipayResult(false, "用户取消支付")
            else -> AlipayResult(false, result["memo"]?.takeIf { it.isNotEmpty() } ?: "支付失败($status)")
        }
    }
}
