// Stand-in for the phone maker's (Xiaomi MiPush) message: the title and content of a pass-through or
// notification message, read from the broadcast the stand-in service sends.
package com.xiaomi.mipush.sdk;

import android.content.Intent;

import java.io.Serializable;

public class MiPushMessage implements Serializable {

    private final String title;
    private final String content;

    MiPushMessage(Intent intent) {
        title = intent.getStringExtra("title");
        content = intent.getStringExtra("content");
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    @Override
    public String toString() {
        return "MiPushMessage{title=" + title + ", content=" + content + "}";
    }
}
