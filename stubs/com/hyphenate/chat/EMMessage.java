package com.hyphenate.chat;

import android.os.Parcel;
import android.os.Parcelable;

import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the chat SDK's (not served) message. On the chat service's wire a message is JSON:
 * {msgId, from, to, chatType (Chat|GroupChat), type (TXT|CMD|...), time, body {txt} or {fileName, localUrl, url},
 * ext {attributes}}. Parcelable as that JSON.
 */
public class EMMessage implements Parcelable {

    public enum Type {TXT, IMAGE, VIDEO, LOCATION, VOICE, FILE, CMD}

    public enum ChatType {Chat, GroupChat, ChatRoom}

    private String msgId;
    String from;
    private String to;
    private Type type = Type.TXT;
    private ChatType chatType = ChatType.Chat;
    private long msgTime;
    private EMMessageBody body;
    private JSONObject attributes = new JSONObject();
    boolean unread;
    boolean acked;
    Direct direct = Direct.RECEIVE;

    public String getMsgId() {
        return msgId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public Type getType() {
        return type;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public void setMsgTime(long msgTime) {
        this.msgTime = msgTime;
    }

    public EMMessageBody getBody() {
        return body;
    }

    /** The attribute as text; throws when the message has no such attribute. */
    public String getStringAttribute(String key) throws HyphenateException {
        if (!attributes.has(key)) throw new HyphenateException(500, "attribute " + key + " not found");
        return attributes.optString(key);
    }

    public String getStringAttribute(String key, String defaultValue) {
        return attributes.has(key) ? attributes.optString(key) : defaultValue;
    }

    /** The conversation a message belongs to, seen by user me. */
    String conversationId(String me) {
        return chatType == ChatType.Chat && to.equals(me) ? from : to;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("msgId", msgId).put("from", from).put("to", to).put("type", type.name())
                .put("chatType", chatType.name()).put("time", msgTime).put("ext", attributes).put("unread", unread);
        JSONObject b = new JSONObject();
        if (body != null) body.write(b);
        json.put("body", b).put("direct", direct.name()).put("acked", acked);
        return json;
    }

    // ---- chat screens ----

    public enum Direct {SEND, RECEIVE}

    public enum Status {SUCCESS, FAIL, INPROGRESS, CREATE}

    Status status = Status.SUCCESS;
    com.hyphenate.EMCallBack callback;

    public Status status() {
        return status;
    }

    public void setMessageStatusCallback(com.hyphenate.EMCallBack callback) {
        this.callback = callback;
    }

    public Direct direct() {
        return direct;
    }

    public boolean isAcked() {
        return acked;
    }

    public void setChatType(ChatType chatType) {
        this.chatType = chatType;
    }

    public void setAttribute(String key, String value) {
        try {
            attributes.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static EMMessage createSendMessage(Type type, String to, EMMessageBody body) {
        EMMessage m = new EMMessage();
        m.type = type;
        m.to = to;
        m.body = body;
        m.direct = Direct.SEND;
        m.unread = false;
        m.status = Status.CREATE;
        m.msgTime = System.currentTimeMillis();
        m.msgId = java.util.UUID.randomUUID().toString();
        return m;
    }

    public static EMMessage createTxtSendMessage(String content, String to) {
        return createSendMessage(Type.TXT, to, new EMTextMessageBody(content));
    }

    /**
     * This stub ignores sendOriginalImage and always sends the file as given; the chat SDK
     * compresses the picture when it is false.
     */
    public static EMMessage createImageSendMessage(String filePath, boolean sendOriginalImage, String to) {
        return createSendMessage(Type.IMAGE, to, new EMImageMessageBody(new java.io.File(filePath)));
    }

    public static EMMessage createFileSendMessage(String filePath, String to) {
        return createSendMessage(Type.FILE, to, new EMNormalFileMessageBody(new java.io.File(filePath)));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            dest.writeString(toJson().toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static final Creator<EMMessage> CREATOR = new Creator<EMMessage>() {
        @Override
        public EMMessage createFromParcel(Parcel source) {
            try {
                return fromJson(new JSONObject(source.readString()));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public EMMessage[] newArray(int size) {
            return new EMMessage[size];
        }
    };

    static EMMessage fromJson(JSONObject json) {
        EMMessage m = new EMMessage();
        m.msgId = json.optString("msgId");
        m.from = json.optString("from");
        m.to = json.optString("to");
        m.type = Type.valueOf(json.optString("type", "TXT"));
        m.chatType = ChatType.valueOf(json.optString("chatType", "Chat"));
        m.msgTime = json.optLong("time", System.currentTimeMillis());
        JSONObject ext = json.optJSONObject("ext");
        if (ext != null) m.attributes = ext;
        m.unread = json.optBoolean("unread", true);
        JSONObject b = json.optJSONObject("body");
        if (b != null && b.has("txt")) m.body = new EMTextMessageBody(b.optString("txt"));
        else if (b != null && m.type == Type.IMAGE) m.body = new EMImageMessageBody(b);
        else if (b != null && m.type == Type.FILE) m.body = new EMNormalFileMessageBody(b);
        m.direct = Direct.valueOf(json.optString("direct", "RECEIVE"));
        m.acked = json.optBoolean("acked");
        if (b != null && b.has("action")) m.body = new EMCmdMessageBody(b.optString("action"));
        return m;
    }

    // calls: building a message here (a CMD invitation, a notice kept on the device)
    public static EMMessage createSendMessage(Type type) {
        return createSendMessage(type, null, null);
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public void addBody(EMMessageBody body) {
        this.body = body;
    }

    @Override
    public String toString() {
        return "msg{from:" + from + ", to:" + to + ", type:" + type + ", id:" + msgId + "}";
    }
}
