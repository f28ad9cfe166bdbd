package com.hyphenate.chat;

/** Stand-in for the chat SDK's (not served) message body. */
public abstract class EMMessageBody {
    abstract void write(org.json.JSONObject json) throws org.json.JSONException;
}
