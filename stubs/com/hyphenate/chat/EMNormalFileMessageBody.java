package com.hyphenate.chat;

import org.json.JSONObject;

import java.io.File;

/** Stand-in for the chat SDK's (not served) body of a file message. */
public class EMNormalFileMessageBody extends EMFileMessageBody {

    public EMNormalFileMessageBody(File file) {
        super(file);
    }

    EMNormalFileMessageBody(JSONObject json) {
        super(json);
    }
}
