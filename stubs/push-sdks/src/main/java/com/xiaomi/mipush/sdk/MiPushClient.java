// Stand-in for the Xiaomi push SDK (not the vendor's code): only the members the app calls, written from its callers.
// registerPush answers, on the main looper, with a broadcast to the app's PushMessageReceiver (the receiver of
// PushMessageReceiver.ACTION in the app's package): command "register", result 0, the regId (a random UUID, one per
// process) as the first argument.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class MiPushClient {
    private static String regId;

    public static void registerPush(Context context, String appId, String appKey) {
        final Context app = context.getApplicationContext();
        final String id = regId();
        new Handler(Looper.getMainLooper()).post(() -> app.sendBroadcast(new Intent(PushMessageReceiver.ACTION)
                .setPackage(app.getPackageName())
                .putExtra(PushMessageReceiver.EXTRA_COMMAND, "register")
                .putExtra(PushMessageReceiver.EXTRA_RESULT_CODE, 0L)
                .putExtra(PushMessageReceiver.EXTRA_ARGUMENT, id)));
    }

    private static synchronized String regId() {
        if (regId == null) regId = UUID.randomUUID().toString();
        return regId;
    }
}
