package com.hyphenate.easeui.model;

import android.content.Context;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.easeui.EaseConstant;

import org.json.JSONArray;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the chat UI kit's (not served) @-mention helper: remembers the groups with a received
 * message that mentions the signed-in user (by name in {@link EaseConstant#MESSAGE_ATTR_AT_MSG}, or everyone),
 * until the group's conversation is shown.
 */
public class EaseAtMessageHelper {
    private static EaseAtMessageHelper instance;
    /**
     * This stub keeps the set only in memory, so it is lost when the app restarts; the kit's
     * helper also stores it in its preferences.
     */
    private final Set<String> atMeGroups = Collections.synchronizedSet(new HashSet<String>());

    public static synchronized EaseAtMessageHelper get(Context context) {
        if (instance == null) instance = new EaseAtMessageHelper();
        return instance;
    }

    public Set<String> getAtMeGroups() {
        return atMeGroups;
    }

    /** The group's conversation is shown: its mention is read. */
    public void removeAtMeGroup(String groupId) {
        atMeGroups.remove(groupId);
    }

    public void parseMessages(Context context, List<EMMessage> messages) {
        String me = EMClient.getInstance().getCurrentUser();
        for (EMMessage m : messages) {
            if (m.getChatType() != EMMessage.ChatType.GroupChat) continue;
            String at = m.getStringAttribute(EaseConstant.MESSAGE_ATTR_AT_MSG, null);
            if (at == null) continue;
            boolean mentioned = EaseConstant.MESSAGE_ATTR_VALUE_AT_MSG_ALL.equalsIgnoreCase(at);
            try {
                JSONArray names = new JSONArray(at);
                for (int i = 0; i < names.length(); i++) if (names.optString(i).equals(me)) mentioned = true;
            } catch (Exception notAList) {
            }
            if (mentioned) atMeGroups.add(m.getTo());
        }
    }
}
