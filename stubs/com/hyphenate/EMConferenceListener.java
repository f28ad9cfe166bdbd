package com.hyphenate;

import com.hyphenate.chat.EMConferenceStream;

/**
 * Stand-in for the chat SDK's (not served) conference listener, called from the client's poll thread
 * as the chat service reports the other members of the conference.
 */
public interface EMConferenceListener {

    /**
     * This stub has only STATE_NORMAL; the chat SDK's enum also has other states, such as
     * STATE_DISCONNECTION.
     */
    enum ConferenceState {STATE_NORMAL}

    void onMemberJoined(String username);

    void onMemberExited(String username);

    void onStreamAdded(EMConferenceStream stream);

    void onStreamRemoved(EMConferenceStream stream);

    void onStreamUpdate(EMConferenceStream stream);

    void onPassiveLeave(int error, String message);

    void onConferenceState(ConferenceState state);

    void onStreamSetup(String streamId);

    void onReceiveInvite(String confId, String password, String extension);
}
