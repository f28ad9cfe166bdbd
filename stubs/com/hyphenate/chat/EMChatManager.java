package com.hyphenate.chat;

import com.hyphenate.EMError;
import com.hyphenate.EMMessageListener;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.EMLog;

import org.json.JSONArray;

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

    /**
     * deleteMessages is ignored here: the conversation is always dropped, and the save that
     * follows also removes its messages from the file, whereas the SDK keeps the stored messages
     * when deleteMessages is false.
     */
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

    // calls: keeping a message (a call's notice) on the device only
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
                m.direct = EMMessage.Direct.RECEIVE;
                m.unread = true;
                m.acked = false;
                if (m.getBody() instanceof EMFileMessageBody) {
                    // a received file's place on this device; an image's picture comes at once
                    EMFileMessageBody body = (EMFileMessageBody) m.getBody();
                    body.setLocalUrl(new File(client.context.getFilesDir(), "em/files/" + body.getFileName()).getPath());
                    body.downloadStatus = new File(body.getLocalUrl()).exists()
                            ? EMFileMessageBody.EMDownloadStatus.SUCCESSED : EMFileMessageBody.EMDownloadStatus.PENDING;
                    if (m.getType() == EMMessage.Type.IMAGE && body.downloadStatus == EMFileMessageBody.EMDownloadStatus.PENDING) {
                        downloadThumbnail(m);
                    }
                }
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

    // ---- chat screens ----

    /** The conversation, made (empty) when there is none and createIfNotExists. */
    public EMConversation getConversation(String id, EMConversation.EMConversationType type, boolean createIfNotExists) {
        synchronized (conversations) {
            EMConversation c = conversations.get(id);
            if (c == null && createIfNotExists && id != null) {
                c = new EMConversation(id, type, this);
                conversations.put(id, c);
            }
            return c;
        }
    }

    /** The conversation with that id and type (one of another type is not it), else null. */
    public EMConversation getConversation(String id, EMConversation.EMConversationType type) {
        EMConversation c = getConversation(id, type, false);
        return c != null && c.getType() == type ? c : null;
    }

    public EMMessage getMessage(String messageId) {
        synchronized (conversations) {
            for (EMConversation c : conversations.values()) {
                for (EMMessage m : c.messages) if (m.getMsgId().equals(messageId)) return m;
            }
            return null;
        }
    }

    /**
     * Stores the message in its conversation as sent by the signed-in user, then relays it through the
     * chat service in the background (status SUCCESS or FAIL, then the message's callback).
     */
    public void sendMessage(final EMMessage message) {
        message.from = client.getCurrentUser();
        message.status = EMMessage.Status.INPROGRESS;
        synchronized (conversations) {
            if (message.getType() != EMMessage.Type.CMD) add(message); // calls: a command is not kept
        }
        save();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    client.request("POST", "/messages", message.toJson());
                    message.status = EMMessage.Status.SUCCESS;
                } catch (Exception e) {
                    EMLog.e("EMChatManager", "send " + message + ": " + e);
                    message.status = EMMessage.Status.FAIL;
                }
                save();
                if (message.callback != null) {
                    if (message.status == EMMessage.Status.SUCCESS) message.callback.onSuccess();
                    else message.callback.onError(EMError.GENERAL_ERROR, "send failed");
                }
            }
        }, "em-send").start();
    }

    /** Marks a received message as read by this user (its read receipt). */
    public void ackMessageRead(String to, String messageId) throws HyphenateException {
        EMMessage m = getMessage(messageId);
        if (m == null) throw new HyphenateException(EMError.GENERAL_ERROR, "message not found");
        m.acked = true;
        save();
    }

    /**
     * Fetches the file of a file or image message from its url to its local path in the background,
     * then calls the message's callback.
     */
    public void downloadAttachment(final EMMessage message) {
        final EMFileMessageBody body = (EMFileMessageBody) message.getBody();
        body.downloadStatus = EMFileMessageBody.EMDownloadStatus.DOWNLOADING;
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(body.getLocalUrl());
                try {
                    file.getParentFile().mkdirs();
                    try (java.io.InputStream in = new java.net.URL(body.getRemoteUrl()).openStream();
                         java.io.OutputStream out = new java.io.FileOutputStream(file)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                    }
                    body.downloadStatus = EMFileMessageBody.EMDownloadStatus.SUCCESSED;
                } catch (Exception e) {
                    file.delete();
                    body.downloadStatus = EMFileMessageBody.EMDownloadStatus.FAILED;
                }
                if (message.callback == null) return;
                if (body.downloadStatus == EMFileMessageBody.EMDownloadStatus.SUCCESSED) message.callback.onSuccess();
                else message.callback.onError(EMError.GENERAL_ERROR, "download failed");
            }
        }, "em-download").start();
    }

    /** An image's thumbnail is the picture itself. */
    public void downloadThumbnail(EMMessage message) {
        downloadAttachment(message);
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
