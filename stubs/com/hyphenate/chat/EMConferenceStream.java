package com.hyphenate.chat;

import org.json.JSONObject;

import java.io.Serializable;

/** Stand-in for the chat SDK's (not served) conference stream: a member's published stream as the chat service reports it. */
public class EMConferenceStream implements Serializable {
    private final String streamId;
    private final String username;
    private final String extension;

    EMConferenceStream(JSONObject json) {
        streamId = json.optString("streamId");
        username = json.optString("username");
        extension = json.optString("extension");
    }

    public String getStreamId() {
        return streamId;
    }

    public String getUsername() {
        return username;
    }

    public String getExtension() {
        return extension;
    }
}
