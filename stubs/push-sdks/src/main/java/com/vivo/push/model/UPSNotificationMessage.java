// Stand-in for the vivo push SDK (not the vendor's code): a notification message; the app reads its content.
package com.vivo.push.model;

public class UPSNotificationMessage {
    private final String content;

    public UPSNotificationMessage(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
