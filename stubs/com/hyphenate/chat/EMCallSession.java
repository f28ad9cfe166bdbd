package com.hyphenate.chat;

/** Stand-in for the chat SDK's (not served) call session: the ringing or running call, its caller and the caller's extension. */
public class EMCallSession {
    private final String callId;
    private final String remoteName;
    private final String ext;

    EMCallSession(String callId, String remoteName, String ext) {
        this.callId = callId;
        this.remoteName = remoteName;
        this.ext = ext;
    }

    public String getCallId() {
        return callId;
    }

    public String getRemoteName() {
        return remoteName;
    }

    public String getExt() {
        return ext;
    }
}
