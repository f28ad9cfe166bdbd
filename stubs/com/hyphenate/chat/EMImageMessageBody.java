package com.hyphenate.chat;

import org.json.JSONObject;

import java.io.File;

/**
 * Stand-in for the chat SDK's (not served) body of an image message: a file body whose thumbnail is
 * the picture's own file on this device.
 */
public class EMImageMessageBody extends EMFileMessageBody {

    public EMImageMessageBody(File file) {
        super(file);
    }

    EMImageMessageBody(JSONObject json) {
        super(json);
    }

    /**
     * In this stub the thumbnail path is the picture's own file, unlike the chat SDK, which keeps
     * a separate thumbnail.
     */
    public String thumbnailLocalPath() {
        return localUrl;
    }

    public EMDownloadStatus thumbnailDownloadStatus() {
        return downloadStatus;
    }
}
