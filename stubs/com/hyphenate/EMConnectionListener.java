package com.hyphenate;

/** Stand-in for the chat SDK's (not served) connection listener: the poll to the chat service got through, or failed with an {@link EMError} code. */
public interface EMConnectionListener {
    void onConnected();

    void onDisconnected(int error);
}
