// Stand-in for the Honor push SDK (not the vendor's code): only the members the app calls, written from its callers.
// init(context, true) makes a token (a random UUID, one per process) and hands it, on the main looper, to the app's
// HonorMessageService (the service that answers HonorMessageService.ACTION in the app's package) through onNewToken.
package com.hihonor.push.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

public class HonorPushClient {
    private static final String TAG = "HonorPushClient";
    private static final HonorPushClient INSTANCE = new HonorPushClient();
    private static String token;

    public static HonorPushClient getInstance() {
        return INSTANCE;
    }

    public void init(Context context, boolean autoInit) {
        if (!autoInit) return;
        final Context app = context.getApplicationContext();
        new Handler(Looper.getMainLooper()).post(() -> {
            Intent intent = new Intent(HonorMessageService.ACTION)
                    .setPackage(app.getPackageName())
                    .putExtra(HonorMessageService.EXTRA_TOKEN, token());
            try {
                app.startService(intent);
            } catch (RuntimeException e) {
                Log.w(TAG, "token not delivered: " + e);
            }
        });
    }

    private static synchronized String token() {
        if (token == null) token = UUID.randomUUID().toString();
        return token;
    }
}
