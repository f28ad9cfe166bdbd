// Stand-in for the phone maker's (Xiaomi MiPush) receiver base: the stand-in service talks to the app through
// broadcasts to its receiver (so a run can send them too), each action handed to one callback:
//   PASS_THROUGH {title, content}                  -> onReceivePassThroughMessage
//   NOTIFICATION_ARRIVED / NOTIFICATION_CLICKED {title, content} -> onNotificationMessageArrived / Clicked
//   COMMAND_RESULT {command, resultCode, arguments} -> onReceiveRegisterResult for "register", else onCommandResult
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION_PASS_THROUGH = "com.xiaomi.mipush.PASS_THROUGH";
    public static final String ACTION_NOTIFICATION_ARRIVED = "com.xiaomi.mipush.NOTIFICATION_ARRIVED";
    public static final String ACTION_NOTIFICATION_CLICKED = "com.xiaomi.mipush.NOTIFICATION_CLICKED";
    public static final String ACTION_COMMAND_RESULT = "com.xiaomi.mipush.COMMAND_RESULT";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = String.valueOf(intent.getAction());
        if (action.equals(ACTION_PASS_THROUGH)) {
            onReceivePassThroughMessage(context, new MiPushMessage(intent));
        } else if (action.equals(ACTION_NOTIFICATION_ARRIVED)) {
            onNotificationMessageArrived(context, new MiPushMessage(intent));
        } else if (action.equals(ACTION_NOTIFICATION_CLICKED)) {
            onNotificationMessageClicked(context, new MiPushMessage(intent));
        } else if (action.equals(ACTION_COMMAND_RESULT)) {
            try {
                MiPushCommandMessage message = new MiPushCommandMessage(intent);
                if (MiPushClient.COMMAND_REGISTER.equals(message.getCommand())) {
                    onReceiveRegisterResult(context, message);
                } else {
                    onCommandResult(context, message);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }
}
