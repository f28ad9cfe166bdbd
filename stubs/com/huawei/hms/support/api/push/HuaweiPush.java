// Stand-in for the phone maker's (Huawei HMS) push API: a token request made over a connected client answers
// through the app's PushReceiver (a TOKEN broadcast) with a token made once for this install.
package com.huawei.hms.support.api.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;

import java.util.UUID;

public class HuaweiPush {

    public static final int NOT_CONNECTED = -1;

    public static final class HuaweiPushApi {

        public static PendingResult<TokenResult> getToken(final HuaweiApiClient client) {
            return new PendingResult<TokenResult>() {
                @Override
                public TokenResult await() {
                    if (!client.isConnected()) return new TokenResult(NOT_CONNECTED);
                    Context context = client.getContext();
                    SharedPreferences store = context.getSharedPreferences("hms_push", Context.MODE_PRIVATE);
                    String token = store.getString("token", null);
                    if (token == null) {
                        // This stub makes the token locally and keeps it for the install; HMS
                        // issues the token from its servers.
                        token = UUID.randomUUID().toString().replace("-", "");
                        store.edit().putString("token", token).commit();
                    }
                    context.sendBroadcast(new Intent(PushReceiver.ACTION_TOKEN).setPackage(context.getPackageName())
                            .putExtra("token", token));
                    return new TokenResult(0);
                }
            };
        }
    }
}
