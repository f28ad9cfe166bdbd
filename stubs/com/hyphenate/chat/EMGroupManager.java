package com.hyphenate.chat;

import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the chat SDK's (not served) group manager, over the chat service's groups. */
public class EMGroupManager {

    public enum EMGroupStyle {
        EMGroupStylePrivateOnlyOwnerInvite, EMGroupStylePrivateMemberCanInvite, EMGroupStylePublicJoinNeedApproval, EMGroupStylePublicOpenJoin
    }

    private final EMClient client;
    private final List<JSONObject> groups = new ArrayList<JSONObject>();

    EMGroupManager(EMClient client) {
        this.client = client;
    }

    /** Loads the groups the signed-in user belongs to (kept for the screens). */
    public void loadAllGroups() {
        // Unlike the chat SDK, which loads the groups from its local database, this stub asks the
        // chat service every time and only prints a failure.
        try {
            JSONArray array = new JSONArray(client.request("GET", "/groups?username=" + client.getCurrentUser(), null));
            synchronized (groups) {
                groups.clear();
                for (int i = 0; i < array.length(); i++) groups.add(array.getJSONObject(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Creates a group owned by the signed-in user with these members; returns its group id. */
    public String createGroup(String groupName, String desc, String[] allMembers, String reason, EMGroupOptions option)
            throws HyphenateException {
        // The reason argument is never sent in this stub, while the chat SDK passes it to the
        // invited members.
        try {
            JSONObject body = new JSONObject();
            body.put("owner", client.getCurrentUser());
            body.put("groupName", groupName);
            body.put("desc", desc);
            body.put("members", new JSONArray(java.util.Arrays.asList(allMembers)));
            body.put("maxUsers", option.maxUsers);
            body.put("style", option.style.name());
            JSONObject group = new JSONObject(client.request("POST", "/groups", body));
            synchronized (groups) {
                groups.add(group);
            }
            return group.getString("groupId");
        } catch (JSONException e) {
            throw new HyphenateException(1, e.toString());
        }
    }

    // group change events (the group screens)
    private final List<EMGroupChangeListener> groupChangeListeners = new CopyOnWriteArrayList<EMGroupChangeListener>();

    public void addGroupChangeListener(EMGroupChangeListener listener) {
        if (!groupChangeListeners.contains(listener)) groupChangeListeners.add(listener);
    }

    public void removeGroupChangeListener(EMGroupChangeListener listener) {
        groupChangeListeners.remove(listener);
    }

    /**
     * Fetches the chat service's group events for the signed-in user ({event, groupId, groupName, member})
     * and hands each to the listeners, on the polling thread.
     */
    void pollEvents() throws HyphenateException, JSONException {
        JSONArray events = new JSONArray(client.request("GET", "/group-events?username=" + client.getCurrentUser(), null));
        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            String id = e.optString("groupId"), name = e.optString("groupName"), member = e.optString("member");
            for (EMGroupChangeListener l : groupChangeListeners) {
                switch (e.optString("event")) {
                    case "userRemoved": l.onUserRemoved(id, name); break;
                    case "groupDestroyed": l.onGroupDestroyed(id, name); break;
                    case "memberJoined": l.onMemberJoined(id, member); break;
                    case "memberExited": l.onMemberExited(id, member); break;
                    case "adminAdded": l.onAdminAdded(id, member); break;
                    case "adminRemoved": l.onAdminRemoved(id, member); break;
                    case "muteListRemoved": l.onMuteListRemoved(id, Collections.singletonList(member)); break;
                    default: break;
                }
            }
        }
    }
}
