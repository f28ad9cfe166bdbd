package com.hyphenate.chat;

/** Stand-in for the chat SDK's (not served) conference: its id and the id of the stream this device publishes. */
public class EMConference {
    private final String conferenceId;
    private String pubStreamId;

    EMConference(String conferenceId) {
        this.conferenceId = conferenceId;
    }

    public String getConferenceId() {
        return conferenceId;
    }

    public String getPubStreamId() {
        return pubStreamId;
    }

    public void setPubStreamId(String pubStreamId) {
        this.pubStreamId = pubStreamId;
    }
}
