/*
 * Invitations go as a POST to the chat service's /contacts/invite.
 */
package com.hyphenate.chat;

import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the chat SDK's (not served) contact manager: friend invitations through the chat service. */
public class EMContactManager {
    private final EMClient client;

    EMContactManager(EMClient client) {
        this.client = client;
    }

    public void addContact(String username, String reason) throws HyphenateException {
        try {
            JSONObject body = new JSONObject();
            body.put("from", client.getCurrentUser());
            body.put("to", username);
            body.put("reason", reason);
            client.request("POST", "/contacts/invite", body);
        } catch (JSONException e) {
            throw new HyphenateException(1, e.toString());
        }
    }
}
