// Stand-in for the vivo push SDK (not the vendor's code): the receiver base class the app extends. The stand-in
// sends no broadcasts (its regId answers through PushClient.getRegId), so onReceive dispatches nothing.
package com.vivo.push.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.push.model.UPSNotificationMessage;

public class OpenClientPushMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void onReceiveRegId(Context context, String regId) {
    }

    public void onForegroundMessageArrived(UPSNotificationMessage msg) {
    }

    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
    }
}
