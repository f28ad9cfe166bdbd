package com.hyphenate.chat;

import android.content.Intent;

import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the chat SDK's (not served) call manager. An incoming call arrives with the client's poll
 * (the chat service's /chat/calls, where a run plays the caller): it becomes the current call session and
 * is announced by the incoming-call broadcast (extras "from" and "type"). Answering, refusing and hanging
 * up go to the service; the other side's hang-up arrives with the poll. Sound is a device: not played.
 */
public class EMCallManager {
    private final EMClient client;
    private final List<EMCallStateChangeListener> listeners = new CopyOnWriteArrayList<EMCallStateChangeListener>();
    private volatile EMCallSession session;

    EMCallManager(EMClient client) {
        this.client = client;
    }

    public String getIncomingCallBroadcastAction() {
        return "com.hyphenate.action.incomingcall";
    }

    public EMCallSession getCurrentCallSession() {
        return session;
    }

    public void addCallStateChangeListener(EMCallStateChangeListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeCallStateChangeListener(EMCallStateChangeListener listener) {
        listeners.remove(listener);
    }

    public void answerCall() throws HyphenateException {
        act("answer", null);
    }

    public void rejectCall() throws HyphenateException {
        act("reject", EMCallStateChangeListener.CallError.REJECTED);
    }

    public void endCall() throws HyphenateException {
        act("end", EMCallStateChangeListener.CallError.ERROR_NONE);
    }

    /** Tells the service; a refusal or hang-up ends the session here too (DISCONNECTED with the reason). */
    private void act(final String action, final EMCallStateChangeListener.CallError end) throws HyphenateException {
        final EMCallSession current = session;
        if (current == null) throw new HyphenateException(EMError.GENERAL_ERROR, "no call");
        if (end != null) session = null;
        new Thread(new Runnable() {
            public void run() {
                EMCallStateChangeListener.CallError error = end;
                try {
                    JSONObject body = new JSONObject().put("username", client.getCurrentUser()).put("action", action);
                    client.request("POST", "/calls/" + current.getCallId(), body);
                } catch (Exception e) {
                    error = EMCallStateChangeListener.CallError.ERROR_NORESPONSE;
                    session = null;
                }
                if (error == null) changed(EMCallStateChangeListener.CallState.ACCEPTED, EMCallStateChangeListener.CallError.ERROR_NONE);
                else changed(EMCallStateChangeListener.CallState.DISCONNECTED, error);
            }
        }, "em-call").start();
    }

    /** A call event from the poll: {event: "call", callId, what: incoming|answer|reject|end, from, type, ext}. */
    void received(JSONObject event) {
        String what = event.optString("what");
        EMCallSession current = session;
        if ("incoming".equals(what)) {
            session = new EMCallSession(event.optString("callId"), event.optString("from"), event.optString("ext"));
            client.context.sendBroadcast(new Intent(getIncomingCallBroadcastAction())
                    .setPackage(client.context.getPackageName())
                    .putExtra("from", event.optString("from"))
                    .putExtra("type", event.optString("type")));
        } else if (current != null && current.getCallId().equals(event.optString("callId")) && !"answer".equals(what)) {
            session = null;
            changed(EMCallStateChangeListener.CallState.DISCONNECTED, "reject".equals(what)
                    ? EMCallStateChangeListener.CallError.REJECTED : EMCallStateChangeListener.CallError.ERROR_NONE);
        }
    }

    private void changed(EMCallStateChangeListener.CallState state, EMCallStateChangeListener.CallError error) {
        for (EMCallStateChangeListener l : listeners) l.onCallStateChanged(state, error);
    }
}
