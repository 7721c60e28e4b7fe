/*
 * Receives WeChat OpenSDK callbacks: onCreate passes the launching intent to the SDK, which calls
 * onReq or onResp; onResp forwards the result to WechatAppPayHelper, and each callback closes the
 * activity.
 */
package com.renrorix.chatapp.wxapi

import android.app.Activity
import android.os.Bundle
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.renrorix.chatapp.network.WechatAppPayHelper

/**
 * 微信 OpenSDK 回调入口
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true)
        api.registerApp("YOUR_WECHAT_APP_ID")
        // When handleIntent returns false, the activity finishes at once instead of waiting for a
        // callback.
        if (!api.handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // A null response is reported as error code -1 with a null message.
        WechatAppPayHelper.onPayResult(resp?.errCode ?: -1, resp?.errStr)
        finish()
    }
}
