/*
 * Connects JavaScript calls to native push setup and sends push events back into the web view.
 * execute accepts only the listed action names and reads the storage-name preference. It then runs
 * the method with the same name reflectively on Cordova's thread pool, and each action answers its
 * callback on the UI thread. Pass-through messages arrive through the IPushMsg hook registered in
 * initialize. Tapped-notification content, saved by MyPushUtils in shared preferences, is picked
 * up and cleared on initialize and on every resume. Both kinds of event reach JS as a call on
 * window.plugins.properpush.
 */
package com.alrovan.mobile.cordova.plugins;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.push.HuaweiPush;
import com.huawei.hms.support.api.push.TokenResult;
import com.alrovan.mobile.basepush.ProperPushSdk;
import com.alrovan.mobile.basepush.PushMode;
import com.alrovan.mobile.utils.MyPushUtils;
import com.alrovan.mobile.utils.hms.agent.HMSAgent;
import com.alrovan.mobile.utils.hms.agent.common.handler.ConnectHandler;
import com.alrovan.mobile.utils.hms.agent.push.handler.GetTokenHandler;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProperpushPlugin extends CordovaPlugin implements HuaweiApiClient.ConnectionCallbacks, HuaweiApiClient.OnConnectionFailedListener, MyPushUtils.IPushMsg
{
    /**
     * Holds the most recently constructed plugin, which get returns; it is null until a plugin has
     * been constructed.
     */
    private static ProperpushPlugin instance;
    /**
     * Each action name must match a method of this class taking (JSONArray, CallbackContext).
     * Otherwise the reflective lookup in execute throws, and its error is returned to JS.
     */
    private static final List<String> methodList = Arrays.asList(
            "init",
            "bindUserid",
            "getDeviceInfo",
            "handleSysCmdPush");

    public ProperpushPlugin()
    {
        // Each new plugin replaces the static reference, so get returns the latest instance.
        instance = this;
    }

    public static ProperpushPlugin get()
    {
        return instance;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);
        // Pass-through messages the push receivers forward go to the web layer.
        MyPushUtils.setPushMsg(this);
        // Picks up notification content saved before this point; the check clears what it finds,
        // so a later onResume will not deliver it a second time.
        this.checkNotificationOpenEvent();
    }

    /**
     * Refreshed on every execute call that passes the action check; it falls back to NativeStorage
     * when the preference is absent.
     */
    public String PREFS_NAME;

    @Override
    public boolean execute(final String action, final JSONArray data, final CallbackContext callbackContext)
    {
        // Returning false for an unlisted action makes Cordova report it as an invalid action
        // without running anything.
        if (!methodList.contains(action)) return false;

        PREFS_NAME = this.preferences.getString("NativeStorageSharedPreferencesName", "NativeStorage");

        Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // The action name is the method name. Exceptions thrown by the target arrive
                    // wrapped; their message is returned to JS as an error.
                    Method method = ProperpushPlugin.class.getDeclaredMethod(action, JSONArray.class, CallbackContext.class);
                    method.invoke(ProperpushPlugin.this, data, callbackContext);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    callbackContext.error(e instanceof InvocationTargetException ? e.getCause().getMessage() : e.getMessage());
                }
            }
        };

        // The action runs off the UI thread; returning true tells Cordova the action is accepted
        // and the answer comes later through callbackContext.
        cordova.getThreadPool().execute(runnable);
        return true;
    }

    public Context getAppContext()
    {
        return this.cordova.getActivity().getApplication();
    }

    /**
     * Expects data[0] to hold a "xiaomi" object with theAppid and theAppkey, plus the appId and
     * pushUrl read by updateInitConfig; any missing key throws JSONException, which execute
     * returns as the error. The xiaomi keys are read before the mode is known, so they are
     * required on every device.
     */
    public void init(JSONArray data, final CallbackContext callbackContext) throws Exception
    {
        JSONObject initParams = data.getJSONObject(0);
        JSONObject xiaomiKey = initParams.getJSONObject("xiaomi");
        String theAppid = xiaomiKey.getString("theAppid");
        String theAppkey = xiaomiKey.getString("theAppkey");

        final Context context = getAppContext();

        // Must run before getPushMode: a changed appId or pushUrl is stored and pushed into the
        // SDK first, and an SDK created by getPushMode then reads the new values.
        MyPushUtils.updateInitConfig(context, initParams);
        PushMode pushMode = MyPushUtils.getPushMode(context);
        if (pushMode == PushMode.huawei)
        {
            // The agent is set up with the activity before connecting, and the token is requested
            // only once the connect callback fires.
            HMSAgent.init(this.cordova.getActivity());
            HMSAgent.connect(this.cordova.getActivity(), new ConnectHandler()
            {
                @Override
                public void onConnect(int rst)
                {
                    HMSAgent.Push.getToken(new GetTokenHandler()
                    {
                        @Override
                        public void onResult(int rst, TokenResult tokenResult)
                        {
                        }
                    });
                }
            });
        }
        else if (pushMode == PushMode.xiaomi)
        {
            //注册Push
            MiPushClient.registerPush(context, theAppid, theAppkey);
        }
        else
        {
            // An unknown mode throws here, so an error is sent instead of success.
            throw new Exception("未知的推送类型:" + pushMode);
        }

        // Success is sent as soon as registration has been started, not when a token arrives.
        cordova.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                callbackContext.success();
            }
        });
    }

    /**
     * Requires userid and otherInfo in data[0], and otherInfo is passed as the user name;
     * unbindOtherDevice is optional and stays false when absent. The bind goes through the shared
     * SDK with the current push mode.
     */
    public void bindUserid(JSONArray data, final CallbackContext callbackContext) throws Exception
    {
        JSONObject bindUseridParams = data.getJSONObject(0);
        Context context = getAppContext();
        String userid = bindUseridParams.getString("userid");
        String userName = bindUseridParams.getString("otherInfo");
        Boolean unbindOtherDevice = false;
        if (bindUseridParams.has("unbindOtherDevice")) unbindOtherDevice = bindUseridParams.getBoolean("unbindOtherDevice");
        MyPushUtils.getProperPushSdk(context).bindUserId(context, MyPushUtils.getPushMode(context), userid, userName, unbindOtherDevice);

        cordova.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                callbackContext.success();
            }
        });
    }

    /**
     * Answers with type, jsonStr, uniqueId and pushToken as read from the SDK; data is not read.
     */
    public void getDeviceInfo(JSONArray data, final CallbackContext callbackContext) throws Exception
    {
        final JSONObject rtn = new JSONObject();
        final Context context = getAppContext();

        rtn.put("type", "android");
        rtn.put("jsonStr", ProperPushSdk.getDeviceInfoJsonStr());
        rtn.put("uniqueId", ProperPushSdk.getDeviceUniqueId(context));
        rtn.put("pushToken", ProperPushSdk.getPushTokenStr(context));

        cordova.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                callbackContext.success(rtn);
            }
        });
    }

    @Override
    public void onResume(boolean multitasking)
    {
        super.onResume(multitasking);
        // After a tap, onOpenNotification brings the app to the front, which resumes the activity,
        // so saved tap content is delivered here.
        this.checkNotificationOpenEvent();
    }

    /**
     * Clears the saved content before parsing, so each tap is delivered at most once even when its
     * JSON fails to parse; empty content means there is nothing to deliver.
     */
    private void checkNotificationOpenEvent()
    {
        String currentOpenNotificationContent = MyPushUtils.getCurrentOpenNotificationContent(getAppContext());
        if (currentOpenNotificationContent != null && currentOpenNotificationContent.length() > 0)
        {
            MyPushUtils.setCurrentOpenNotificationContent(getAppContext(), "");
            try
            {
                transmitNotificationOpen(new JSONObject(currentOpenNotificationContent));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    void transmitNotificationOpen(JSONObject customs) throws JSONException
    {
        transmit("openNotificationInAndroidCallback", customs);
    }

    /**
     * Wraps customs as {"properCustoms": customs} and inlines the JSON text as a JS object
     * literal. For example, callback openNotificationInAndroidCallback with customs {"a":1} runs
     * window.plugins.properpush.openNotificationInAndroidCallback({"properCustoms":{"a":1}});
     * loadUrl is called on the UI thread.
     */
    private void transmit(String callback, JSONObject customs) throws JSONException
    {
        JSONObject inParams = new JSONObject();
        inParams.put("properCustoms", customs);
        final String script = String.format("window.plugins.properpush.%s(%s);", callback, inParams.toString());

        cordova.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ProperpushPlugin.this.webView.loadUrl("javascript:" + script);
            }
        });
    }

    @Override
    public void onNewMsg(JSONObject msg)
    {
        try
        {
            // A pass-through message goes to the web layer as a tapped notification does.
            transmit("receiveMessageInAndroidCallback", msg);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Runs MyPushUtils.handleSysCmdPush on the UI thread and answers {"handled": true|false};
     * false means the payload was a chat push or not a badge command.
     */
    public void handleSysCmdPush(JSONArray data, final CallbackContext callbackContext) throws Exception
    {
        final JSONObject kvs = data.getJSONObject(0);
        final Context ctx = getAppContext();
        cordova.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    JSONObject rslt = new JSONObject();
                    boolean handled = MyPushUtils.handleSysCmdPush(ctx, kvs);
                    rslt.put("handled", handled);
                    callbackContext.success(rslt);
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    callbackContext.error(e.getMessage());
                }
            }
        });
    }

    HuaweiApiClient client;

    /**
     * Requests the push token through the connected client; await blocks, so it runs on its own
     * thread instead of the connection callback's.
     */
    private void getTokenSync()
    {
        if (client == null) return;

        if (!client.isConnected())
        {
            Log.i("---", "获取TOKEN失败，原因：HuaweiApiClient未连接");
            return;
        }

        new Thread()
        {
            @Override
            public void run()
            {
                Log.i("---", "同步接口获取PUSH TOKEN");

                //同步接口获取Push Token
                PendingResult<TokenResult> tokenResult = HuaweiPush.HuaweiPushApi.getToken(client);
                TokenResult result = tokenResult.await();
            }
        }.start();
    }

    @Override
    public void onConnected()
    {
        getTokenSync();
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        boolean finishing = this.cordova.getActivity().isFinishing();
        Log.i("---", "HuaweiApiClient 连接断开");
    }

    /**
     * Logs the error code and, when the library reports that the user can resolve it, posts the
     * resolution screen to the activity's main looper.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        Log.i("--", "HuaweiApiClient连接失败，错误码：" + connectionResult.getErrorCode());
        if (HuaweiApiAvailability.getInstance().isUserResolvableError(connectionResult.getErrorCode()))
        {
            final int errorCode = connectionResult.getErrorCode();
            new Handler(this.cordova.getActivity().getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    HuaweiApiAvailability.getInstance().resolveError(ProperpushPlugin.this.cordova.getActivity(), errorCode, 111); //111为错误提示页面调用startActivityForResult传递的requestCode
                }
            });
        }
    }
}
