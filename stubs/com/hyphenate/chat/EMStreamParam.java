package com.hyphenate.chat;

/** Stand-in for the chat SDK's (not served) stream settings: video off, muted and the extension published with the stream. */
public class EMStreamParam {
    private boolean videoOff;
    private boolean mute;
    private String extension;

    public boolean isVideoOff() {
        return videoOff;
    }

    public void setVideoOff(boolean videoOff) {
        this.videoOff = videoOff;
    }

    public boolean isMute() {
        return mute;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }
}
