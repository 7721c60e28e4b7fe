// Stand-in for the Alipay payment SDK (not the vendor's code): a billing stand-in with no payment provider behind it.
// payV2 takes the order string the app's server signed and answers as the SDK does, with a map of resultStatus,
// result and memo; here every payment ends unpaid: resultStatus "4000" (订单支付失败), an empty result.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Blocking, as the SDK's call is (the app calls it off the main thread). Never pays. */
    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "支付宝不可用，订单未支付");
        return result;
    }
}
