/*
 * Fetches and submits punch-clock data for a user over HTTP and hands the outcome to an Android
 * Handler. Each of the three public methods first calls init and shows the loading indicator on
 * the Context, which must implement IView. It then sends a GET to its own endpoint under the base
 * URL, with the service-key header and the user's login fields as query parameters. Both callbacks
 * hide the indicator. A failed request or a non-JSON body only shows a toast and sends no message;
 * an empty or {} body sends message 3, and a parsed body is sent as message 0, 1 or 2 depending on
 * the method.
 */
package com.alrovan.clockPlugin;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.alrovan.clockPlugin.base.IView;
import com.alrovan.clockPlugin.entity.Clock;
import com.alrovan.clockPlugin.entity.ClockInfo;
import com.alrovan.clockPlugin.entity.IsClock;
import com.alrovan.clockPlugin.entity.User;
import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.StringCallback;

import okhttp3.Call;
import okhttp3.OkHttpClient;

public class ClockModel {
    /**
     * Set on the first init call and never cleared, so the client is installed once per process.
     */
    private static boolean initialized;

    /**
     * Requests the punch-clock info; on success the parsed ClockInfo arrives as message what 0.
     */
    public static void getClockInfo(final Handler handler, final Context context, User user) {
        init();
        // The cast happens before the request, so a Context that is not an IView throws
        // ClassCastException and nothing is sent.
        final IView iview = (IView) context;
        iview.showLoading();
        OkHttpUtils.get().url(user.getBaseUrl() + "webController/getPunchclockInfo")
                .addHeader("X-SERVICE-KEY", user.getHeader())
                .addParams("loginName", user.getName())
                .addParams("password", user.getPass())
                .addParams("serviceName", user.getServiceName()).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                iview.hideLoading();
                Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response, int id) {
                iview.hideLoading();
                // An empty body and an empty object both mean no data, so the handler receives
                // only code 3 with no object, and no parse is attempted.
                if ("{}".equals(response) || "".equals(response)) {
                    handler.sendEmptyMessage(3);
                } else {
                    ClockInfo clockInfo;
                    try {
                        clockInfo = new Gson().fromJson(response, ClockInfo.class);
                    } catch (JsonSyntaxException e) {
                        //返回的不是json 如错误页面
                        Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Code 0 tells the handler that obj holds a ClockInfo; the other two methods
                    // use 1 and 2 for their own types.
                    Message message = new Message();
                    message.what = 0;
                    message.obj = clockInfo;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Asks whether punching is currently allowed; the parsed IsClock arrives as message what 1,
     * with the same empty, error and non-JSON handling as getClockInfo.
     */
    public static void isClock(final Handler handler, final Context context, User user) {
        init();
        final IView iview = (IView) context;
        iview.showLoading();
        OkHttpUtils.get().url(user.getBaseUrl() + "webController/judgeClockTime")
                .addHeader("X-SERVICE-KEY", user.getHeader())
                .addParams("loginName", user.getName())
                .addParams("password", user.getPass())
                .addParams("serviceName", user.getServiceName()).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                iview.hideLoading();
                Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response, int id) {
                iview.hideLoading();
                if ("{}".equals(response) || "".equals(response)) {
                    handler.sendEmptyMessage(3);
                } else {
                    IsClock isClock;
                    try {
                        isClock = new Gson().fromJson(response, IsClock.class);
                    } catch (JsonSyntaxException e) {
                        //返回的不是json 如错误页面
                        Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Message message = new Message();
                    message.what = 1;
                    message.obj = isClock;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Submits a punch; the resulting Clock arrives as message what 2, handled the same way as the
     * other two requests.
     */
    public static void clock(final Handler handler, final Context context, User user) {
        init();
        final IView iview = (IView) context;
        iview.showLoading();
        OkHttpUtils.get().url(user.getBaseUrl() + "webController/subPunchclock")
                .addHeader("X-SERVICE-KEY", user.getHeader())
                .addParams("loginName", user.getName())
                .addParams("password", user.getPass())
                .addParams("serviceName", user.getServiceName()).build().execute(new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                iview.hideLoading();
                Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onResponse(String response, int id) {
                iview.hideLoading();
                if ("{}".equals(response) || "".equals(response)) {
                    handler.sendEmptyMessage(3);
                } else {
                    Clock clock;
                    try {
                        clock = new Gson().fromJson(response, Clock.class);
                    } catch (JsonSyntaxException e) {
                        //返回的不是json 如错误页面
                        Toast.makeText(context, "请求失败", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    Message message = new Message();
                    message.what = 2;
                    message.obj = clock;
                    handler.sendMessage(message);
                }
            }
        });
    }

    /**
     * Called at the top of every request method so the shared client is configured before
     * OkHttpUtils builds the first call; later calls return immediately.
     */
    private static void init() {
        if (!initialized) {
            initialized = true;
            // Uses the platform's default certificate validation
            OkHttpUtils.initClient(new OkHttpClient.Builder()
                    .build());
        }
    }
}
