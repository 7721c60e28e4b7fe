// Stand-in for the vivo push SDK (not the vendor's code): only the members the app calls, written from its callers.
// turnOnPush answers state 0 once initialize() was given a config that agrees to the privacy statement (1 otherwise);
// getRegId answers a regId made here (a random UUID, one per process). Both answer on the main looper.
package com.vivo.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vivo.push.listener.IPushQueryActionListener;

import java.util.UUID;

public class PushClient {
    private static PushClient instance;
    private static String regId;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PushConfig config;

    private PushClient() {
    }

    public static synchronized PushClient getInstance(Context context) {
        if (instance == null) instance = new PushClient();
        return instance;
    }

    public void initialize(PushConfig config) {
        this.config = config;
    }

    public void turnOnPush(final IPushActionListener listener) {
        final int state = config != null && config.isAgreePrivacyStatement() ? 0 : 1;
        handler.post(() -> listener.onStateChanged(state));
    }

    public void getRegId(final IPushQueryActionListener listener) {
        final String id = regId();
        handler.post(() -> listener.onSuccess(id));
    }

    private static synchronized String regId() {
        if (regId == null) regId = UUID.randomUUID().toString();
        return regId;
    }
}
