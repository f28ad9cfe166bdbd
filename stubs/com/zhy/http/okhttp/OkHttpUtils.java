// Stand-in for okhttputils' OkHttpUtils (com.zhy.http.okhttp): builds GET requests (url, headers, query parameters)
// and runs them on the okhttp3 client given to initClient; the callback runs on the main thread. An answer that is
// not 2xx, or a failed call, goes to onError.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {

    private static OkHttpClient client;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static void initClient(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static class GetBuilder {
        private String url;
        private final Map<String, String> headers = new LinkedHashMap<String, String>();
        private final Map<String, String> params = new LinkedHashMap<String, String>();

        public GetBuilder url(String url) {
            this.url = url;
            return this;
        }

        public GetBuilder addHeader(String name, String value) {
            headers.put(name, value);
            return this;
        }

        public GetBuilder addParams(String name, String value) {
            params.put(name, value);
            return this;
        }

        public RequestCall build() {
            return new RequestCall(this);
        }
    }

    public static class RequestCall {
        private final GetBuilder builder;

        RequestCall(GetBuilder builder) {
            this.builder = builder;
        }

        public void execute(final StringCallback callback) {
            final Call call;
            try {
                HttpUrl.Builder url = HttpUrl.get(builder.url).newBuilder();
                for (Map.Entry<String, String> p : builder.params.entrySet()) {
                    url.addQueryParameter(p.getKey(), p.getValue());
                }
                Request.Builder request = new Request.Builder().url(url.build());
                for (Map.Entry<String, String> h : builder.headers.entrySet()) {
                    if (h.getValue() != null) {
                        request.addHeader(h.getKey(), h.getValue());
                    }
                }
                // Without initClient, each request here gets its own new OkHttpClient; okhttputils
                // instead makes one default client and reuses it.
                OkHttpClient http = client != null ? client : new OkHttpClient();
                call = http.newCall(request.build());
            } catch (final RuntimeException e) {
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onError(null, e, 0);
                    }
                });
                return;
            }
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call c, final IOException e) {
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(call, e, 0);
                        }
                    });
                }

                @Override
                public void onResponse(Call c, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("request failed, response code " + response.code());
                        }
                        final String body = response.body().string();
                        MAIN.post(new Runnable() {
                            @Override
                            public void run() {
                                // The id is always 0 here because this GetBuilder has no id();
                                // okhttputils hands every callback the id set with the builder's
                                // id().
                                callback.onResponse(body, 0);
                            }
                        });
                    } catch (IOException e) {
                        onFailure(call, e);
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }
}
