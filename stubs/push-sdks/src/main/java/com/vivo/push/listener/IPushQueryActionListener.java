// Stand-in for the vivo push SDK (not the vendor's code): the listener of PushClient.getRegId.
package com.vivo.push.listener;

public interface IPushQueryActionListener {
    void onSuccess(String regId);

    void onFail(Integer code);
}
