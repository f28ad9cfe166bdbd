// Stand-in for the phone maker's (Huawei HMS) push receiver base: the stand-in service talks to the app through
// broadcasts to its receiver (so a run can send them too), each action handed to one callback:
//   TOKEN  {token}                           -> onToken
//   MESSAGE {msg: the pass-through text}      -> onPushMsg (its UTF-8 bytes)
//   EVENT  {event: NOTIFICATION_OPENED|NOTIFICATION_CLICK_BTN, pushNotifyId, pushMsg} -> onEvent
//   STATE  {pushState: boolean}               -> onPushState
package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;

public class PushReceiver extends BroadcastReceiver {

    /**
     * These action names belong to this stub's own broadcasts; HMS reaches its receivers through
     * other intent actions, such as com.huawei.android.push.intent.REGISTRATION for the token.
     */
    public static final String ACTION_TOKEN = "com.huawei.hms.push.TOKEN";
    public static final String ACTION_MESSAGE = "com.huawei.hms.push.MESSAGE";
    public static final String ACTION_EVENT = "com.huawei.hms.push.EVENT";
    public static final String ACTION_STATE = "com.huawei.hms.push.STATE";

    public enum Event {
        NOTIFICATION_OPENED,
        NOTIFICATION_CLICK_BTN
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        String action = String.valueOf(intent.getAction());
        if (action.equals(ACTION_TOKEN)) {
            onToken(context, extras.getString("token"), extras);
        } else if (action.equals(ACTION_MESSAGE)) {
            onPushMsg(context, extras.getString("msg", "").getBytes(StandardCharsets.UTF_8), extras);
        } else if (action.equals(ACTION_EVENT)) {
            onEvent(context, Event.valueOf(extras.getString("event")), extras);
        } else if (action.equals(ACTION_STATE)) {
            onPushState(context, extras.getBoolean("pushState"));
        }
    }

    public void onToken(Context context, String token, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        return false;
    }

    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public void onPushState(Context context, boolean pushState) {
    }
}
