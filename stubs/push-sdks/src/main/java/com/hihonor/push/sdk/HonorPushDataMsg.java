// Stand-in for the Honor push SDK (not the vendor's code): a pass-through message; the app reads its data.
package com.hihonor.push.sdk;

public class HonorPushDataMsg {
    private final String data;

    public HonorPushDataMsg(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
