/*
 * Wraps one static HuaweiApiClient for the app. init must run before connect and getToken, because
 * both use the client directly. connect reports through ConnectHandler, and getToken's handler
 * runs on a worker thread, not on the main thread.
 */
package com.alrovan.mobile.utils.hms.agent;

import android.app.Activity;

import com.alrovan.mobile.utils.hms.agent.common.handler.ConnectHandler;
import com.alrovan.mobile.utils.hms.agent.push.handler.GetTokenHandler;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;

/**
 * The app's one client to the phone maker's services: made by init, connected by connect, used by
 * Push.getToken. The token itself arrives at the app's PushReceiver (HuaweiPushReceiver.onToken).
 */
public final class HMSAgent {

    private static HuaweiApiClient client;

    public static synchronized void init(Activity activity) {
        // The application context is kept, so the client does not hold on to the activity; later
        // init calls reuse the first client.
        if (client == null) client = new HuaweiApiClient(activity.getApplicationContext());
    }

    /**
     * handler.onConnect(0) once the client is connected.
     */
    public static void connect(Activity activity, final ConnectHandler handler) {
        client.connect(new HuaweiApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected() {
                handler.onConnect(0);
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        });
    }

    public static final class Push {

        /**
         * Asks for the push token on its own thread (the request blocks); handler gets its return code.
         */
        public static void getToken(final GetTokenHandler handler) {
            new Thread() {
                @Override
                public void run() {
                    // await blocks this worker until the request answers, which is why getToken
                    // starts its own thread.
                    TokenResult result = HuaweiPush.HuaweiPushApi.getToken(client).await();
                    handler.onResult(result.getRetCode(), result);
                }
            }.start();
        }
    }
}
