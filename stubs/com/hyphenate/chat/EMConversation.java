/*
 * Messages live in an in-memory list rather than the SDK's message database; every message access
 * locks the chat manager's map, each public change calls manager.save() before that lock is
 * released, and add only appends without saving.
 */
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the chat SDK's (not served) conversation: its messages, oldest first, kept on the device.
 * All conversations share one lock, the chat manager's map.
 */
public class EMConversation {

    public enum EMConversationType {Chat, GroupChat, ChatRoom}

    private final String id;
    private final EMConversationType type;
    final List<EMMessage> messages = new ArrayList<EMMessage>();
    private final EMChatManager manager;

    EMConversation(String id, EMConversationType type, EMChatManager manager) {
        this.id = id;
        this.type = type;
        this.manager = manager;
    }

    public String conversationId() {
        return id;
    }

    public EMConversationType getType() {
        return type;
    }

    public int getUnreadMsgCount() {
        synchronized (manager.conversations) {
            int n = 0;
            for (EMMessage m : messages) if (m.unread) n++;
            return n;
        }
    }

    public EMMessage getLastMessage() {
        synchronized (manager.conversations) {
            return messages.isEmpty() ? null : messages.get(messages.size() - 1);
        }
    }

    public List<EMMessage> getAllMessages() {
        synchronized (manager.conversations) {
            return new ArrayList<EMMessage>(messages);
        }
    }

    public EMMessage getMessage(String messageId, boolean markAsRead) {
        synchronized (manager.conversations) {
            for (EMMessage m : messages) {
                if (m.getMsgId().equals(messageId)) {
                    if (markAsRead) markMessageAsRead(messageId);
                    return m;
                }
            }
            return null;
        }
    }

    public void markMessageAsRead(String messageId) {
        synchronized (manager.conversations) {
            for (EMMessage m : messages) if (m.getMsgId().equals(messageId)) m.unread = false;
            manager.save();
        }
    }

    public void removeMessage(String messageId) {
        synchronized (manager.conversations) {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getMsgId().equals(messageId)) {
                    messages.remove(i);
                    break;
                }
            }
            manager.save();
        }
    }

    /** Replaces the message with the same id; false when there is none. */
    public boolean updateMessage(EMMessage message) {
        synchronized (manager.conversations) {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i).getMsgId().equals(message.getMsgId())) {
                    messages.set(i, message);
                    manager.save();
                    return true;
                }
            }
            return false;
        }
    }

    // ---- chat screens ----

    public void clearAllMessages() {
        synchronized (manager.conversations) {
            messages.clear();
            manager.save();
        }
    }

    public void markAllMessagesAsRead() {
        synchronized (manager.conversations) {
            for (EMMessage m : messages) m.unread = false;
            manager.save();
        }
    }

    void add(EMMessage message) {
        synchronized (manager.conversations) {
            messages.add(message);
        }
    }
}
