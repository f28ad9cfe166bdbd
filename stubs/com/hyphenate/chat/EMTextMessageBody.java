package com.hyphenate.chat;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the chat SDK's (not served) text body; on the wire {"txt": text}. */
public class EMTextMessageBody extends EMMessageBody {
    private final String message;

    public EMTextMessageBody(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    void write(JSONObject json) throws JSONException {
        json.put("txt", message);
    }
}
