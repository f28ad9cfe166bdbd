package com.hyphenate.chat;

/** Stand-in for the chat SDK's (not served) call state listener, called from the client's threads. */
public interface EMCallStateChangeListener {

    /**
     * This stub has only two states; the SDK's CallState also has states such as CONNECTING and
     * CONNECTED.
     */
    enum CallState {ACCEPTED, DISCONNECTED}

    /** Why a call ended: this side hung up or refused, the other side did, or the service failed. */
    enum CallError {ERROR_NONE, REJECTED, ERROR_NORESPONSE}

    void onCallStateChanged(CallState callState, CallError error);
}
