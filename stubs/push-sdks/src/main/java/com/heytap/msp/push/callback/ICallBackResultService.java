// Stand-in for the HeyTap (OPPO) push SDK (not the vendor's code): the callback the app passes to register().
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int responseCode, String registerID, String extra, String emptyField);

    void onUnRegister(int responseCode, String extra, String emptyField);

    void onGetPushStatus(int responseCode, int status);

    void onGetNotificationStatus(int responseCode, int status);

    void onError(int responseCode, String message, String extra, String emptyField);

    void onSetPushTime(int responseCode, String status);
}
