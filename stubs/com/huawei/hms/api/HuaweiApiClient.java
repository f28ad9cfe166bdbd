// Stand-in for the phone maker's (Huawei HMS) API client: a plain connection to the stand-in push service,
// which is always there in the host, so connect() always succeeds (on the main thread, as a service answers).
package com.huawei.hms.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class HuaweiApiClient {

    public interface ConnectionCallbacks {
        void onConnected();

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Context context;
    private volatile boolean connected;

    public HuaweiApiClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * In this stub connecting always succeeds, with onConnected posted to the main thread; the HMS
     * client can fail and report through its OnConnectionFailedListener.
     */
    public void connect(final ConnectionCallbacks callbacks) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                connected = true;
                callbacks.onConnected();
            }
        });
    }

    public boolean isConnected() {
        return connected;
    }

    public Context getContext() {
        return context;
    }
}
