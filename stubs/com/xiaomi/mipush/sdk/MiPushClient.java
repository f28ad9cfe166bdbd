// Stand-in for the phone maker's (Xiaomi MiPush) client: registerPush answers the app's PushMessageReceiver
// with a "register" command result (a COMMAND_RESULT broadcast) carrying a token made once for this install
// and app id; an app id or key that is empty is refused (result code 1, no token).
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.UUID;

public class MiPushClient {

    public static final String COMMAND_REGISTER = "register";

    public static void registerPush(Context context, String appID, String appToken) {
        Context app = context.getApplicationContext();
        Intent result = new Intent(PushMessageReceiver.ACTION_COMMAND_RESULT).setPackage(app.getPackageName())
                .putExtra("command", COMMAND_REGISTER);
        if (appID == null || appID.isEmpty() || appToken == null || appToken.isEmpty()) {
            result.putExtra("resultCode", 1L);
        } else {
            SharedPreferences store = app.getSharedPreferences("mipush", Context.MODE_PRIVATE);
            String regId = store.getString("regId_" + appID, null);
            if (regId == null) {
                regId = UUID.randomUUID().toString().replace("-", "");
                store.edit().putString("regId_" + appID, regId).commit();
            }
            result.putExtra("resultCode", 0L).putExtra("arguments", new JSONArray().put(regId).toString());
        }
        app.sendBroadcast(result);
    }
}
