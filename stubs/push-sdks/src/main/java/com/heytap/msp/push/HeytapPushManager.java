// Stand-in for the HeyTap (OPPO) push SDK (not the vendor's code): only the members the app calls, written from its
// callers. register() answers, on the main looper, onRegister(0, token) with a token made here (a random UUID, one
// per process).
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.heytap.msp.push.callback.ICallBackResultService;

import java.util.Locale;
import java.util.UUID;

public class HeytapPushManager {
    private static String token;

    /** Push is supported on the brands the SDK serves: OPPO, OnePlus, realme (brand or manufacturer). */
    public static boolean isSupportPush(Context context) {
        String device = (String.valueOf(Build.BRAND) + " " + String.valueOf(Build.MANUFACTURER)).toLowerCase(Locale.ROOT);
        return device.contains("oppo") || device.contains("oneplus") || device.contains("realme");
    }

    public static void init(Context context, boolean debug) {
        // nothing to set up in the stand-in
    }

    public static void register(Context context, String appKey, String appSecret, final ICallBackResultService callback) {
        final String registerId = token();
        new Handler(Looper.getMainLooper()).post(() -> callback.onRegister(0, registerId, null, null));
    }

    private static synchronized String token() {
        if (token == null) token = UUID.randomUUID().toString();
        return token;
    }
}
