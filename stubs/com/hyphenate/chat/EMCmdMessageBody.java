package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the chat SDK's (not served) command body; on the wire {"action": action}. */
public class EMCmdMessageBody extends EMMessageBody {
    private final String action;

    public EMCmdMessageBody(String action) {
        this.action = action;
    }

    public String action() {
        return action;
    }

    @Override
    void write(JSONObject json) throws JSONException {
        json.put("action", action);
    }
}
