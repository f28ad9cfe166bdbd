package com.alrovan.plugin.huanxin;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hyphenate.EMCallBack;
import com.hyphenate.EMError;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;
import com.hyphenate.easeui.EaseUI;
import com.hyphenate.util.EMLog;
import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.LogToFile;
import com.alrovan.icmp.demo.huanxinutil.SharePreferenceUtil;
import com.alrovan.icmp.demo.model.GroupDetailModel;
import com.alrovan.icmp.demo.receiver.CallReceiver;
import com.tencent.bugly.crashreport.CrashReport;

import java.net.URISyntaxException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class ImLoginPlugin extends CordovaPlugin {
    /**
     * onRequestPermissionResult matches this request code to resume a parked login; any other code
     * discards the parked request.
     */
    private final int REQUESTREADWRITE = 1000;
    private CordovaInterface cordova;
    private JSONObject jsonObject;
    private CallbackContext callbackContext;
    private ImLoginState imLoginState;
    protected final String TAG = "---";
    private JSONObject mJSONObject;
    private CallbackContext mLoginPermissionCallbackContext;
    /**
     * Static, so every plugin instance shares it: the call receiver is registered once per
     * application context, not once per login.
     */
    private static Context callReceiverContext;

    public ImLoginPlugin(CordovaInterface cordova, JSONObject jsonObject, CallbackContext callbackContext, ImLoginState imLoginState) {
        this.cordova = cordova;
        this.jsonObject = jsonObject;
        this.callbackContext = callbackContext;
        this.imLoginState = imLoginState;
    }

    /**
     * 认证登录
     */
    public void todoLogin() {
        try {
            EMLog.debugMode = true;
            String baseUrl = HuanxinUtil.get().getJSON(jsonObject, "baseUrl");
            Constant.BASEURL = baseUrl;
            String pushUrl = HuanxinUtil.get().getJSON(jsonObject, "pushUrl");
            Constant.PUSHURL = pushUrl;
            // 适配目的，如果没有数据，则取保存的数据
            if (TextUtils.isEmpty(baseUrl)) {
                Constant.BASEURL = SharePreferenceUtil.getStringData(cordova.getActivity(), "baseUrl");
                Constant.PUSHURL = SharePreferenceUtil.getStringData(cordova.getActivity(), "pushUrl");
            } else {
                SharePreferenceUtil.setStringData(cordova.getActivity(), "baseUrl", Constant.BASEURL);
                SharePreferenceUtil.setStringData(cordova.getActivity(), "pushUrl", Constant.PUSHURL);
            }

            // Runs before the permission check, so the profile is stored and the SDK initialized
            // even when the login must wait for permission.
            saveMineInfo(jsonObject);
            if (cordova.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) && cordova.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                imLogin(HuanxinUtil.get().getJSON(jsonObject, "username"), "123456", callbackContext);
            } else {
                // Only one permission request is parked at a time; a second call while it is
                // pending fails at once.
                if (mJSONObject == null) {
                    mJSONObject = jsonObject;
                    mLoginPermissionCallbackContext = callbackContext;
                    cordova.requestPermissions(this, REQUESTREADWRITE, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
                } else {
                    callbackContext.error(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A missing ext object, or any other throw, ends up here and is sent as the error
            // message.
            callbackContext.error(e.getMessage());
        }
    }

    /**
     * 保存我的信息
     */
    private void saveMineInfo(JSONObject jsonObject) throws JSONException {
        JSONObject extJson = jsonObject.getJSONObject("ext");
        HuanxinUtil.get().setFrom_user_id(HuanxinUtil.get().getJSON(extJson, "from_user_id"));
        HuanxinUtil.get().setFrom_username(HuanxinUtil.get().getJSON(extJson, "from_username"));
        HuanxinUtil.get().setFrom_headportrait(HuanxinUtil.get().getJSON(extJson, "from_headportrait"));
        // a tapped group-chat push (XiaomiPushReceiver.toChat) reads the user's own side from here
        cordova.getActivity().getSharedPreferences("COMMON_SP_KEY", Context.MODE_PRIVATE).edit()
                .putString("from_user_id", HuanxinUtil.get().getFrom_user_id())
                .putString("from_username", HuanxinUtil.get().getFrom_username())
                .putString("from_headportrait", HuanxinUtil.get().getFrom_headportrait()).apply();
        // Token, chatId and pushAppId are overwritten only by non-empty values, so an empty field
        // keeps what an earlier login stored.
        if (!TextUtils.isEmpty(HuanxinUtil.get().getJSON(jsonObject, "token"))) {
            SharePreferenceUtil.setStringData(cordova.getActivity(), "token", HuanxinUtil.get().getJSON(jsonObject, "token"));
        }
        if (!TextUtils.isEmpty(HuanxinUtil.get().getJSON(jsonObject, "chatId"))) {
            SharePreferenceUtil.setStringData(cordova.getActivity(), "chatId", HuanxinUtil.get().getJSON(jsonObject, "chatId"));
        }
        // Read back from preferences, so the stored chatId applies when this call sent none.
        HuanxinUtil.get().setChatId(SharePreferenceUtil.getStringData(cordova.getActivity(), "chatId"));
        if (!TextUtils.isEmpty(HuanxinUtil.get().getJSON(jsonObject, "pushAppId"))) {
            SharePreferenceUtil.setStringData(cordova.getActivity(), "pushAppId", HuanxinUtil.get().getJSON(jsonObject, "pushAppId"));
        }
        // 获取环信appKey
        String easemobKey = SharePreferenceUtil.getStringData(cordova.getActivity(), "easemobKey");
        // A stored key always wins: chatKey from the request is used and saved only when nothing
        // is stored yet, so a later chatKey is not picked up.
        if (TextUtils.isEmpty(easemobKey)) {
            easemobKey = HuanxinUtil.get().getJSON(jsonObject, "chatKey");
            SharePreferenceUtil.setStringData(cordova.getActivity(), "easemobKey", easemobKey);
        }
        initHuanxin(easemobKey);
    }

    /**
     * 初始化环信
     */
    private void initHuanxin(String appKey) {
        try {
            EMOptions options = new EMOptions();
            // Invitations are not auto-accepted and auto login is off, so a session only begins
            // through imLogin.
            options.setAcceptInvitationAlways(false);
            options.setAppKey(appKey);
            options.setAutoLogin(false);
            // For one specific package name, the options are pointed at dedicated servers before
            // init.
            if ("com.alrovan.icmp.fdjkyl".equals(cordova.getActivity().getPackageName())) { // 私有云
                options = ykPrivateCloud(options);
            }
            EaseUI.getInstance().init(cordova.getActivity(), options);
            // An incoming call opens the call screen (one receiver for the app)
            Context app = cordova.getActivity().getApplicationContext();
            // Compared by identity; the first call with a given application context registers the
            // receiver, and later calls skip it.
            if (callReceiverContext != app) {
                callReceiverContext = app;
                app.registerReceiver(new CallReceiver(), new IntentFilter(EMClient.getInstance().callManager().getIncomingCallBroadcastAction()));
            }
        } catch (Exception e) {
            // Failures are only printed, so saveMineInfo and the login continue even if init
            // failed.
            e.printStackTrace();
        }
    }

    // 私有云服务器配置
    private EMOptions ykPrivateCloud(EMOptions options) {
        // Replaces the default REST and IM endpoints with fixed hosts and a fixed port, and turns
        // off DNS config lookup so these are used as set.
        options.setRestServer("a1.imcloud.example:10003");
        options.setIMServer("im1.imcloud.example");
        options.setImPort(10008);
        options.enableDNSConfig(false);
        return options;
    }

    /**
     * 申请权限回调
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        // Results for other request codes drop the parked login without answering its callback.
        if (requestCode != REQUESTREADWRITE) {
            mJSONObject = null;
            mLoginPermissionCallbackContext = null;
            return;
        }
        // Only the first grant result is checked; the parked JSON supplies the username and the
        // parked callback gets the outcome.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            imLogin(HuanxinUtil.get().getJSON(mJSONObject, "username"), "123456", mLoginPermissionCallbackContext);
        } else {
            // On denial the error carries the first grant result, or PERMISSION_DENIED when the
            // result array is empty, as with a cancelled dialog.
            mLoginPermissionCallbackContext.error(grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED);
        }
    }

    /**
     * 登录
     */
    public void imLogin(final String userName, final String password, final CallbackContext callbackContext) {
        // Tags crash reports with the user name; a failure here is printed and does not stop the
        // login.
        try {
            // bugly统计用户信息
            CrashReport.setUserId(userName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The SDK login is started from the UI thread; its callbacks then answer the JavaScript
        // callback.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String name = userName;
                    String pwd = password;
                    // With both arguments empty, the credentials saved by an earlier successful
                    // login are reused; if either one is set, the values are used as given.
                    if (TextUtils.isEmpty(userName) && TextUtils.isEmpty(password)) {
                        name = SharePreferenceUtil.getStringData(cordova.getActivity(), "name");
                        pwd = SharePreferenceUtil.getStringData(cordova.getActivity(), "password");
                    }
                    LogToFile.e(TAG, "huanxin login start");
                    EMClient.getInstance().login(name, pwd, new EMCallBack() {//回调
                        @Override
                        public void onSuccess() {
                            HuanxinUtil.get().dismissProgress();
                            // Credentials are saved only when both were passed in, so a login with
                            // stored credentials does not rewrite them.
                            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
                                SharePreferenceUtil.setStringData(cordova.getActivity(), "name", userName);
                                SharePreferenceUtil.setStringData(cordova.getActivity(), "password", password);
                            }
                            // 下面两个方法，如果是ui在主线程可以不用异步调用了
                            EMClient.getInstance().groupManager().loadAllGroups();
                            // Groups and conversations are loaded into memory before the callback
                            // fires, so local chat data is there right after success.
                            EMClient.getInstance().chatManager().loadAllConversations();
                            Log.d(TAG, "登录聊天服务器成功！");
                            LogToFile.e(TAG, "huanxin login success");
                            if (callbackContext != null) {
                                callbackContext.success();
                            }
                            // Constant.push marks a tapped push waiting for login; handlePush
                            // clears it, so it runs once.
                            if (Constant.push) {// 推送消息自动跳转
                                handlePush();
                            }
                            GroupDetailModel.getGroups(cordova.getActivity());
                            // Called only on success; the error path never calls loginEnd.
                            imLoginState.loginEnd();
                        }

                        @Override
                        public void onProgress(int progress, String status) {
                        }

                        @Override
                        public void onError(final int code, String message) {
                            Log.d(TAG, "登录聊天服务器失败！");
                            LogToFile.e(TAG, "huanxin login fail," + message);
                            // Both failure paths answer through success: USER_NOT_FOUND sends the
                            // string user_not_found and any other code sends an empty success. An
                            // empty success alone therefore does not show that the login worked;
                            // loginEnd does.
                            if (code == EMError.USER_NOT_FOUND) {
                                cordova.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        callbackContext.success("user_not_found");
                                    }
                                });
                            } else {
                                callbackContext.success();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Lets the owner react once the login has fully succeeded, after the push replay and group
     * fetch have been started.
     */
    public interface ImLoginState {
        void loginEnd();
    }

    /**
     * 限制跳转目标为本应用，并去除URI授权标志
     */
    private void restrictToOwnPackage(Intent intent) {
        String packageName = cordova.getActivity().getPackageName();
        // A selector, if present, would decide which activity resolves instead of the intent
        // itself, so it is removed.
        intent.setSelector(null);
        // Grant flags would give the started activity access to URIs named in the intent; they are
        // cleared whatever the URI asked for.
        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
        ComponentName component = intent.getComponent();
        // An explicit component in another package is dropped and one inside the app is kept;
        // setPackage then limits implicit resolution to this app.
        if (component != null && !packageName.equals(component.getPackageName())) {
            intent.setComponent(null);
        }
        intent.setPackage(packageName);
    }

    /**
     * 处理推送消息跳转
     */
    private void handlePush() {
        LogToFile.e(TAG, "push auto skip");
        // Cleared first, so the push is handled once, even if parsing fails below.
        Constant.push = false;
        Intent appIntent = null;
        try {
            // A malformed URI is printed and nothing is started.
            appIntent = Intent.parseUri(Constant.uri, Intent.URI_INTENT_SCHEME);
            restrictToOwnPackage(appIntent);
            String type = appIntent.getStringExtra("type");
            if (!TextUtils.isEmpty(type)) {
                // 1：单聊，2：群聊
                appIntent.putExtra("type", "singleChat".equals(type) ? 1 : 2);
                ChatParamBean bean = new Gson().fromJson(appIntent.getStringExtra("bean"), ChatParamBean.class);
                String fromId = HuanxinUtil.get().getFrom_user_id();
                String fromName = HuanxinUtil.get().getFrom_username();
                String fromUrl = HuanxinUtil.get().getFrom_headportrait();
                String toId = bean.getTo_user_id();
                String toName = bean.getTo_username();
                String toUrl = bean.getTo_headportrait();
                String chatKey = bean.getChatId();

                ChatParamBean data;
                // In a single chat the peer is whoever sent the push, so the bean's from fields
                // become the target; otherwise the bean's to fields stay the target. Either way
                // the local user from HuanxinUtil becomes the sender. For example, a single-chat
                // push from B to A yields sender A and target B.
                if ("singleChat".equals(type)) {
                    data = new ChatParamBean(fromId, fromName, fromUrl, bean.getFrom_user_id(), bean.getFrom_username(), bean.getFrom_headportrait(), chatKey);
                } else {
                    data = new ChatParamBean(fromId, fromName, fromUrl, toId, toName, toUrl, chatKey);
                }
                // The rebuilt bean replaces the pushed one, so the chat screen gets the local
                // user's side filled in.
                appIntent.putExtra("bean", new Gson().toJson(data));
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        // If the SDK reports no login, a toast is shown on the UI thread instead of opening the
        // chat.
        if (!HuanxinUtil.get().checkLogin()) {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(cordova.getActivity(), "网络出现问题，请尝试重新登录", Toast.LENGTH_LONG).show();
                }
            });
        } else {// 正常跳转
            // Request code -1 asks for no result, and the launch is skipped when the caller is
            // already the activity that would handle the intent.
            cordova.getActivity().startActivityIfNeeded(appIntent, -1);
        }
    }
}
