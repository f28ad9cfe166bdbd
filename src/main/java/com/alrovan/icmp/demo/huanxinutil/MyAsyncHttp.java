/*
 * Sends the IM module's REST calls through one shared OkHttp client. Each public verb builds a
 * request and hands it to send, which adds the saved token and the sign tag, posts onBefore to the
 * main thread, then enqueues the call. The OkHttp callback thread hands the outcome back to the
 * main thread through done. The sign is the only link between a request and stopHttpBySign, so a
 * caller that wants to cancel must reuse the same number.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The IM REST requests: JSON bodies, the token saved at login as a bearer Authorization header, each
 * request tagged with its sign (stopHttpBySign cancels them). The callback runs on the main thread:
 * onBefore, then onResponse (2xx body) or onError, then onAfter.
 */
public class MyAsyncHttp {
    /**
     * One client serves every request, so stopHttpBySign can find all calls in the queued and
     * running lists of its dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Handler main = new Handler(Looper.getMainLooper());

    public static void get(Context context, String url, int sign, JsonCallback callback) {
        send(context, new Request.Builder().url(url).get(), sign, callback);
    }

    public static void put(Context context, String url, JSONObject body, int sign, JsonCallback callback) {
        send(context, new Request.Builder().url(url).put(RequestBody.create(JSON, body.toString())), sign, callback);
    }

    /**
     * The map is turned into a JSONObject and sent through the JSONObject overload, so both put
     * forms send the same body.
     */
    public static void put(Context context, String url, Map<String, ?> params, int sign, JsonCallback callback) {
        put(context, url, new JSONObject(params), sign, callback);
    }

    public static void post(Context context, String url, Map<String, ?> params, int sign, JsonCallback callback) {
        send(context, new Request.Builder().url(url).post(RequestBody.create(JSON, new JSONObject(params).toString())), sign, callback);
    }

    public static void delete(Context context, String url, int sign, JsonCallback callback) {
        send(context, new Request.Builder().url(url).delete(), sign, callback);
    }

    public static void stopHttpBySign(int sign) {
        for (Call call : client.dispatcher().queuedCalls()) {
            // The tag is the boxed sign set in send, so equals compares values: a request sent
            // with sign 3 is cancelled by stopHttpBySign(3) whether it is still queued or already
            // running.
            if (Integer.valueOf(sign).equals(call.request().tag())) call.cancel();
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (Integer.valueOf(sign).equals(call.request().tag())) call.cancel();
        }
    }

    private static void send(Context context, Request.Builder builder, final int sign, final JsonCallback callback) {
        String token = SharePreferenceUtil.getStringData(context, "token");
        // getStringData yields an empty string when no token is saved, so requests sent before
        // login go without an Authorization header.
        if (!TextUtils.isEmpty(token)) builder.header("Authorization", "Bearer " + token);
        builder.tag(sign);
        // onBefore is posted before the call is enqueued, so it reaches the main thread ahead of
        // the done post for the same request.
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onBefore(sign);
            }
        });
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A call cancelled by stopHttpBySign posts nothing more, so its callback gets
                // onBefore but neither onError nor onAfter.
                if (!call.isCanceled()) done(null, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it; a 404 with body "x" becomes the
                // error "HTTP 404 x".
                String body = response.body() == null ? "" : response.body().string();
                if (response.isSuccessful()) done(body, null);
                else done(null, new IOException("HTTP " + response.code() + " " + body));
            }

            private void done(final String body, final Exception error) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) callback.onResponse(body, sign);
                        else callback.onError(error, sign);
                        callback.onAfter(sign);
                    }
                });
            }
        });
    }
}
