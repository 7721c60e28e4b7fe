// Stand-in for the vivo push SDK (not the vendor's code): the listener of PushClient.turnOnPush (state 0 = success).
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
