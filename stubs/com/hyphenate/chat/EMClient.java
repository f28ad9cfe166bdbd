package com.hyphenate.chat;

import android.content.Context;

import com.hyphenate.EMCallBack;
import com.hyphenate.EMConnectionListener;
import com.hyphenate.EMError;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.util.EMLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the chat SDK's (not served) client: a small client of the chat service (the stub server's
 * /chat endpoints, see {@link EMOptions} for its address). Login opens a session; while signed in a
 * thread polls the service for the user's messages (every {@code im.poll} ms, 500 by default) and
 * reports the connection: a session taken over by another login ends with 206, a removed user with 207.
 */
public class EMClient {
    private static final EMClient instance = new EMClient();

    Context context;
    private EMOptions options = new EMOptions();
    private volatile String currentUser;
    private volatile String session;
    private volatile boolean connected;
    private Thread poller;
    private final EMChatManager chatManager = new EMChatManager(this);
    private final EMGroupManager groupManager = new EMGroupManager(this);
    private final EMContactManager contactManager = new EMContactManager(this);
    private final List<EMConnectionListener> connectionListeners = new CopyOnWriteArrayList<EMConnectionListener>();
    // calls: the conference and call managers, fed by the poll's events
    private final EMConferenceManager conferenceManager = new EMConferenceManager(this);
    private final EMCallManager callManager = new EMCallManager(this);

    public EMConferenceManager conferenceManager() {
        return conferenceManager;
    }

    public EMCallManager callManager() {
        return callManager;
    }

    public static EMClient getInstance() {
        return instance;
    }

    public void init(Context context, EMOptions options) {
        this.context = context.getApplicationContext();
        this.options = options;
    }

    public EMChatManager chatManager() {
        return chatManager;
    }

    public EMGroupManager groupManager() {
        return groupManager;
    }

    public EMContactManager contactManager() {
        return contactManager;
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public boolean isConnected() {
        return connected;
    }

    public void addConnectionListener(EMConnectionListener listener) {
        if (!connectionListeners.contains(listener)) connectionListeners.add(listener);
    }

    public void removeConnectionListener(EMConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /**
     * Signing in while already signed in simply stops the old poller and replaces the user and
     * session here; the SDK instead refuses with USER_ALREADY_LOGIN.
     */
    public void login(final String username, final String password, final EMCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("username", username);
                    body.put("password", password);
                    body.put("appKey", options.getAppKey());
                    JSONObject answer = new JSONObject(request("POST", "/login", body));
                    stopPolling();
                    currentUser = username;
                    session = answer.getString("session");
                    connected = true;
                    startPolling();
                    callBack.onSuccess();
                } catch (HyphenateException e) {
                    callBack.onError(e.getErrorCode(), e.getMessage());
                } catch (JSONException e) {
                    callBack.onError(EMError.GENERAL_ERROR, e.toString());
                }
            }
        }, "em-login").start();
    }

    /**
     * unbindToken is ignored in this stub; the SDK uses it to unbind the device's push token on
     * logout.
     */
    public void logout(boolean unbindToken, final EMCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("username", currentUser);
                    body.put("session", session);
                    request("POST", "/logout", body);
                } catch (Exception e) {
                    EMLog.e("EMClient", "logout: " + e);
                }
                stopPolling();
                connected = false;
                currentUser = null;
                session = null;
                chatManager.conversations.clear();
                if (callBack != null) callBack.onSuccess();
            }
        }, "em-logout").start();
    }

    /**
     * Messages and call and conference events reach this stub only by repeated HTTP polling,
     * whereas the SDK receives them over its own long-lived connection.
     */
    private synchronized void startPolling() {
        final String mySession = session;
        poller = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mySession.equals(session) && !Thread.currentThread().isInterrupted()) {
                    try {
                        String answer = request("GET", "/poll?username=" + currentUser + "&session=" + mySession, null);
                        if (!mySession.equals(session)) return;
                        if (!connected) {
                            connected = true;
                            for (EMConnectionListener l : connectionListeners) l.onConnected();
                        }
                        JSONArray array = new JSONArray(answer);
                        List<EMMessage> messages = new ArrayList<EMMessage>();
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            if ("conference".equals(item.optString("event"))) conferenceManager.received(item);
                            else if ("call".equals(item.optString("event"))) callManager.received(item);
                            else messages.add(EMMessage.fromJson(item));
                        }
                        if (!messages.isEmpty()) chatManager.received(messages);
                        groupManager.pollEvents();
                        Thread.sleep(Long.getLong("im.poll", 500));
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        if (!mySession.equals(session)) return;
                        int code = e instanceof HyphenateException ? ((HyphenateException) e).getErrorCode() : EMError.NETWORK_ERROR;
                        boolean ended = code == EMError.USER_LOGIN_ANOTHER_DEVICE || code == EMError.USER_REMOVED;
                        if (ended) {
                            session = null;
                        }
                        if (connected || ended) {
                            connected = false;
                            for (EMConnectionListener l : connectionListeners) l.onDisconnected(code);
                        }
                        if (ended) return;
                        try {
                            Thread.sleep(Long.getLong("im.poll", 500));
                        } catch (InterruptedException ie) {
                            return;
                        }
                    }
                }
            }
        }, "em-poll");
        poller.setDaemon(true);
        poller.start();
    }

    private synchronized void stopPolling() {
        if (poller != null) poller.interrupt();
        poller = null;
    }

    /**
     * One request to the chat service; the answer's body. A refusal carries {"code": EMError code,
     * "error": text} and is thrown as a HyphenateException with that code.
     */
    String request(String method, String path, JSONObject body) throws HyphenateException {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(options.serverUrl() + path).openConnection();
            con.setRequestMethod(method);
            con.setConnectTimeout(5000);
            con.setReadTimeout(10000);
            if (body != null) {
                con.setDoOutput(true);
                con.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                OutputStream out = con.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int status = con.getResponseCode();
            InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                in.close();
            }
            String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            if (status >= 400) {
                JSONObject error = new JSONObject(text.isEmpty() ? "{}" : text);
                throw new HyphenateException(error.optInt("code", EMError.GENERAL_ERROR), error.optString("error", "HTTP " + status));
            }
            return text;
        } catch (IOException e) {
            throw new HyphenateException(EMError.NETWORK_ERROR, e.toString());
        } catch (JSONException e) {
            throw new HyphenateException(EMError.GENERAL_ERROR, e.toString());
        }
    }
}
