package com.hyphenate.chat;

import com.hyphenate.EMConferenceListener;
import com.hyphenate.EMError;
import com.hyphenate.EMValueCallBack;
import com.hyphenate.exceptions.HyphenateException;
import com.hyphenate.media.EMCallSurfaceView;
import com.hyphenate.util.EMLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the chat SDK's (not served) conference manager. Membership and streams go through the chat
 * service (/chat/conferences): creating or joining also publishes this device's stream with the given
 * settings; what the other members do arrives with the client's poll and goes to the listeners. Requests
 * run one after another on one thread, in the order they were made. Camera, microphone and video are
 * devices: their switches are only noted, and a surface only notes what it shows.
 */
public class EMConferenceManager {
    private final EMClient client;
    private final List<EMConferenceListener> listeners = new CopyOnWriteArrayList<EMConferenceListener>();
    private final Map<String, EMConferenceStream> streams = new ConcurrentHashMap<String, EMConferenceStream>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private volatile EMConference conference;
    private boolean voiceOn, videoOn, frontCamera = true;

    EMConferenceManager(EMClient client) {
        this.client = client;
    }

    public void addConferenceListener(EMConferenceListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void removeConferenceListener(EMConferenceListener listener) {
        listeners.remove(listener);
    }

    public void createAndJoinConference(final String password, final EMStreamParam param, final EMValueCallBack<EMConference> callBack) {
        run(callBack, new Job() {
            public Object call() throws Exception {
                JSONObject answer = new JSONObject(client.request("POST", "/conferences", body("password", password)));
                return joined(answer, param);
            }
        });
    }

    public void joinConference(final String confId, final String password, final EMStreamParam param, final EMValueCallBack<EMConference> callBack) {
        run(callBack, new Job() {
            public Object call() throws Exception {
                JSONObject answer = new JSONObject(client.request("POST", "/conferences/" + confId + "/members", body("password", password)));
                return joined(answer, param);
            }
        });
    }

    /** In the conference: this device's stream is published, the members' streams so far are reported. */
    private EMConference joined(JSONObject answer, EMStreamParam param) throws Exception {
        EMConference joined = new EMConference(answer.getString("confId"));
        conference = joined;
        streams.clear();
        joined.setPubStreamId(publish(param));
        JSONArray list = answer.optJSONArray("streams");
        for (int i = 0; list != null && i < list.length(); i++) {
            final EMConferenceStream stream = new EMConferenceStream(list.getJSONObject(i));
            streams.put(stream.getStreamId(), stream);
            worker.execute(new Runnable() {
                public void run() {
                    for (EMConferenceListener l : listeners) l.onStreamAdded(stream);
                }
            });
        }
        return joined;
    }

    public void exitConference(final EMValueCallBack callBack) {
        run(callBack, new Job() {
            public Object call() throws Exception {
                EMConference current = conference;
                conference = null;
                streams.clear();
                if (current == null) throw new HyphenateException(EMError.GENERAL_ERROR, "not in a conference");
                client.request("DELETE", "/conferences/" + current.getConferenceId() + "/members/" + client.getCurrentUser(), null);
                return current.getConferenceId();
            }
        });
    }

    public void publish(final EMStreamParam param, final EMValueCallBack<String> callBack) {
        run(callBack, new Job() {
            public Object call() throws Exception {
                return publish(param);
            }
        });
    }

    private String publish(EMStreamParam param) throws Exception {
        JSONObject body = body("extension", param.getExtension());
        body.put("videoOff", param.isVideoOff()).put("mute", param.isMute());
        return new JSONObject(client.request("POST", "/conferences/" + current().getConferenceId() + "/streams", body)).getString("streamId");
    }

    public void unpublish(final String streamId, final EMValueCallBack<String> callBack) {
        run(callBack, new Job() {
            public Object call() throws Exception {
                client.request("DELETE", "/conferences/" + current().getConferenceId() + "/streams/" + streamId, null);
                return streamId;
            }
        });
    }

    /** Shows a member's stream on the surface; an error when the stream is not in the conference. */
    public void subscribe(final EMConferenceStream stream, final EMCallSurfaceView view, final EMValueCallBack<String> callBack) {
        run(callBack, new Job() {
            public Object call() throws Exception {
                current();
                if (!streams.containsKey(stream.getStreamId())) throw new HyphenateException(EMError.GENERAL_ERROR, "no such stream");
                if (view != null) view.setSource(stream.getStreamId());
                return stream.getStreamId();
            }
        });
    }

    /**
     * Sends nothing to the service and leaves the stream in the map, only answering its id; in the
     * SDK, unsubscribing stops receiving that stream's media.
     */
    public void unsubscribe(final EMConferenceStream stream, final EMValueCallBack<String> callBack) {
        run(callBack, new Job() {
            public Object call() throws Exception {
                return stream.getStreamId();
            }
        });
    }

    public void setLocalSurfaceView(EMCallSurfaceView view) {
        if (view != null) view.setSource("local");
    }

    public void updateLocalSurfaceView(EMCallSurfaceView view) {
        setLocalSurfaceView(view);
    }

    public void updateRemoteSurfaceView(String streamId, EMCallSurfaceView view) {
        if (view != null) view.setSource(streamId);
    }

    public void openVoiceTransfer() {
        voiceOn = true;
    }

    public void closeVoiceTransfer() {
        voiceOn = false;
    }

    public void openVideoTransfer() {
        videoOn = true;
    }

    public void closeVideoTransfer() {
        videoOn = false;
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
    }

    /** A conference event from the poll: {event: "conference", confId, what, username, stream}. */
    void received(JSONObject event) {
        EMConference current = conference;
        if (current == null || !current.getConferenceId().equals(event.optString("confId"))) return;
        String what = event.optString("what");
        String username = event.optString("username");
        JSONObject json = event.optJSONObject("stream");
        EMConferenceStream stream = json == null ? null : new EMConferenceStream(json);
        if ("streamAdded".equals(what)) streams.put(stream.getStreamId(), stream);
        if ("streamRemoved".equals(what)) streams.remove(stream.getStreamId());
        for (EMConferenceListener l : listeners) {
            try {
                if ("memberJoined".equals(what)) l.onMemberJoined(username);
                else if ("memberExited".equals(what)) l.onMemberExited(username);
                else if ("streamAdded".equals(what)) l.onStreamAdded(stream);
                else if ("streamRemoved".equals(what)) l.onStreamRemoved(stream);
            } catch (RuntimeException e) {
                EMLog.e("EMConferenceManager", "listener: " + e);
            }
        }
    }

    private EMConference current() throws HyphenateException {
        EMConference current = conference;
        if (current == null) throw new HyphenateException(EMError.GENERAL_ERROR, "not in a conference");
        return current;
    }

    private JSONObject body(String key, String value) throws JSONException {
        return new JSONObject().put("username", client.getCurrentUser()).put(key, value);
    }

    private interface Job {
        Object call() throws Exception;
    }

    /** Runs the job on the manager's thread and hands its value or error to the callback (whose own failure is only logged). */
    @SuppressWarnings("unchecked")
    private void run(final EMValueCallBack callBack, final Job job) {
        worker.execute(new Runnable() {
            public void run() {
                Object value;
                try {
                    try {
                        value = job.call();
                    } catch (HyphenateException e) {
                        callBack.onError(e.getErrorCode(), e.getMessage());
                        return;
                    } catch (Exception e) {
                        callBack.onError(EMError.GENERAL_ERROR, e.toString());
                        return;
                    }
                    callBack.onSuccess(value);
                } catch (RuntimeException e) {
                    EMLog.e("EMConferenceManager", "callback: " + e);
                }
            }
        });
    }
}
