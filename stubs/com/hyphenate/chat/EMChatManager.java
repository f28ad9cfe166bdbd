package com.hyphenate.chat;

import com.hyphenate.EMMessageListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the chat SDK's (not served) chat manager: the signed-in user's conversations, kept on the
 * device (a JSON file per user in the app's files folder), fed by the client's poll of the chat service.
 */
public class EMChatManager {
    private final EMClient client;
    final Map<String, EMConversation> conversations = Collections.synchronizedMap(new LinkedHashMap<String, EMConversation>());
    private final List<EMMessageListener> listeners = new CopyOnWriteArrayList<EMMessageListener>();

    EMChatManager(EMClient client) {
        this.client = client;
    }

    public void addMessageListener(EMMessageListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeMessageListener(EMMessageListener listener) {
        listeners.remove(listener);
    }

    public Map<String, EMConversation> getAllConversations() {
        return conversations;
    }

    public EMConversation getConversation(String id) {
        return conversations.get(id);
    }

    public boolean deleteConversation(String id, boolean deleteMessages) {
        boolean removed = conversations.remove(id) != null;
        save();
        return removed;
    }

    public int getUnreadMessageCount() {
        int n = 0;
        synchronized (conversations) {
            for (EMConversation c : conversations.values()) n += c.getUnreadMsgCount();
        }
        return n;
    }

    // calls: sending through the chat service, keeping a message on the device only
    /** Sends through the chat service (a thread of its own); a CMD message is not kept in a conversation. */
    public void sendMessage(final EMMessage message) {
        if (message.getFrom() == null) message.setFrom(client.getCurrentUser());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = message.toJson();
                    json.remove("unread");
                    client.request("POST", "/messages", json);
                    message.setStatus(EMMessage.Status.SUCCESS);
                } catch (Exception e) {
                    message.setStatus(EMMessage.Status.FAIL);
                }
            }
        }, "em-send").start();
        if (message.getType() != EMMessage.Type.CMD) saveMessage(message);
    }

    /** Adds the message to its conversation on the device. */
    public void saveMessage(EMMessage message) {
        synchronized (conversations) {
            add(message);
        }
        save();
    }

    /** Reads the signed-in user's conversations from the device. */
    public void loadAllConversations() {
        synchronized (conversations) {
            conversations.clear();
            File file = file();
            if (file == null || !file.isFile()) return;
            try {
                JSONArray array = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                for (int i = 0; i < array.length(); i++) add(EMMessage.fromJson(array.getJSONObject(i)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Messages the poll brought: stored (unread), then handed to the listeners. */
    void received(List<EMMessage> messages) {
        List<EMMessage> chats = new ArrayList<EMMessage>();
        List<EMMessage> cmds = new ArrayList<EMMessage>();
        synchronized (conversations) {
            for (EMMessage m : messages) {
                if (m.getType() == EMMessage.Type.CMD) {
                    cmds.add(m);
                } else {
                    add(m);
                    chats.add(m);
                }
            }
        }
        save();
        for (EMMessageListener l : listeners) {
            if (!chats.isEmpty()) l.onMessageReceived(chats);
            if (!cmds.isEmpty()) l.onCmdMessageReceived(cmds);
        }
    }

    private void add(EMMessage m) {
        String id = m.conversationId(client.getCurrentUser());
        EMConversation c = conversations.get(id);
        if (c == null) {
            c = new EMConversation(id, m.getChatType() == EMMessage.ChatType.GroupChat
                    ? EMConversation.EMConversationType.GroupChat : EMConversation.EMConversationType.Chat, this);
            conversations.put(id, c);
        }
        c.add(m);
    }

    void save() {
        File file = file();
        if (file == null) return;
        synchronized (conversations) {
            try {
                JSONArray array = new JSONArray();
                for (EMConversation c : conversations.values()) {
                    for (EMMessage m : c.messages) array.put(m.toJson());
                }
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), array.toString().getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private File file() {
        String user = client.getCurrentUser();
        if (client.context == null || user == null) return null;
        return new File(client.context.getFilesDir(), "em/" + user + ".json");
    }
}
