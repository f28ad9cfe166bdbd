/*
 * Drives the chat plugin's actions through exec against a StubServer started fresh for each test,
 * and checks the recorded PluginResults, EMClient state, shared preferences and Robolectric
 * shadows (started intents, toasts, dialogs, broadcasts). startServer points the client at the new
 * server through system properties and resets the static state in HuanxinUtil, Constant and the
 * mention helper that would otherwise carry over between tests. logoutAndStop signs out and waits
 * for the client to report no user before stopping the server. Tests that need a signed-in user
 * call login first, which attaches the message listener before signing in. Later sends are then
 * detected by counting that listener's results.
 */
package com.alrovan.plugin.huanxin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.provider.Settings;

import com.alrovan.icmp.demo.activity.ChatActivity;
import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.icmp.demo.huanxinutil.Constant;
import com.alrovan.icmp.demo.huanxinutil.HuanxinUtil;
import com.alrovan.icmp.demo.huanxinutil.SharePreferenceUtil;
import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.pj.icmp.online.AppTest;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import de.greenrobot.event.EventBus;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubserver.StubServer;

/** HuanXinPlugin and ImLoginPlugin through the plugin manager, against the stub server's chat service and IM REST. */
public class HuanXinPluginTest extends AppTest {

    /**
     * Replaced in aLostConnectionToastsOnlyWithoutNetwork by a server restarted on the same port,
     * so logoutAndStop always stops the latest one.
     */
    private StubServer server;
    /**
     * Set only by login. Its results count every push the plugin makes to the addMessageListener
     * callback, so it stays null in tests that never sign in.
     */
    private Calls listener;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port, which baseUrl then reports. The data file seeds
        // the users and groups, and a new temp directory keeps one test's stored files out of the
        // next.
        server = StubServer.start(0, new File("stubs/server/data.txt"), Files.createTempDirectory("files").toFile());
        // Both properties are set before any action runs, so whatever reads them during the test
        // sees this run's server address and a poll value of 50.
        System.setProperty("im.server", server.baseUrl());
        System.setProperty("im.poll", "50");
        // Static state survives between tests in the same JVM. The not-disturb list goes back to
        // an empty JSON array, the dialog context and the mentioned groups are cleared, and the
        // push flag is turned off so a login does not try to open a pushed chat.
        HuanxinUtil.get().setNotDisturbIds("[]");
        HuanxinUtil.get().dialogContext = null;
        com.hyphenate.easeui.model.EaseAtMessageHelper.get(null).getAtMeGroups().clear();
        Constant.push = false;
    }

    @After
    public void logoutAndStop() throws Exception {
        // The plugin's own logout runs first. The direct EMClient logout below covers tests where
        // the plugin never signed in or was left mid-login.
        exec("HuanXinPlugin", "imlogout", "[]");
        // whatever the plugin did, the client stops polling before the next test
        EMClient.getInstance().logout(false, null);
        // The server is stopped only once getCurrentUser is null, so the sign-out finishes against
        // a live server.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return EMClient.getInstance().getCurrentUser() == null;
            }
        });
        server.stop();
        // Only im.server is cleared; im.poll is set again by every test's startServer.
        System.clearProperty("im.server");
    }

    /**
     * Builds the one-element array imlogin reads. An empty baseUrl is passed by
     * imloginKeepsTheSavedBaseUrlWhenNoneIsGiven, and the token is "token-" plus the user, e.g.
     * "token-zhangsan". The ext from_username is what getFrom_username later returns, and chatId
     * 1001 is the id a pushed chat's from side is filled with.
     */
    private String loginArgs(String user, String baseUrl) {
        return "[{\"baseUrl\":\"" + baseUrl + "\",\"pushUrl\":\"\",\"username\":\"" + user + "\",\"ext\":{\"from_user_id\":\"1001\","
                + "\"from_username\":\"张三\",\"from_headportrait\":\"\"},\"token\":\"token-" + user + "\",\"chatId\":\"1001\","
                + "\"pushAppId\":\"\",\"chatKey\":\"demo#icmp\"}]";
    }

    /**
     * Waits for at least count results rather than exactly count, because keep-callback listeners
     * may push more than were waited for.
     */
    private static void await(final Calls calls, final int count) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return calls.results.size() >= count;
            }
        });
    }

    /**
     * Grants on the application shadow so the runtime check passes. Without this, imlogin stops to
     * ask for permission, as withoutStoragePermissionLoginAsksAndARefusalAnswersTheError shows.
     */
    private void grantStorage() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    /** Signs zhangsan in and waits for the end of login: listeners attached, the not-disturb groups fetched. */
    private Calls login() throws Exception {
        grantStorage();
        // Attached before imlogin so the pushes made at the end of login are recorded.
        listener = exec("HuanXinPlugin", "addMessageListener", "[]");
        Calls calls = exec("HuanXinPlugin", "imlogin", loginArgs("zhangsan", server.baseUrl()));
        // imlogin answers once, but the not-disturb groups arrive after that answer, so the
        // listener count is awaited separately.
        await(calls, 1);
        // addMessageListener's own "11", the login end's, the one after the group list
        await(listener, 3);
        return calls;
    }

    /** Another user (or the service) sends a message through the chat service. */
    private void send(String json) throws Exception {
        // The stub delivers a posted message to its "to" user. A non-200 fails here instead of
        // surfacing later as a wait that never ends.
        HttpURLConnection con = (HttpURLConnection) new URL(server.baseUrl() + "/chat/messages").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, con.getResponseCode());
    }

    private void sendAndWait(String json) throws Exception {
        // Counts before sending, so the wait is for one push beyond those already seen. This needs
        // login to have set listener.
        int seen = listener.results.size();
        send(json);
        await(listener, seen + 1);
    }

    private JSONArray chatList() throws Exception {
        Calls calls = exec("HuanXinPlugin", "getChatList", "[]");
        await(calls, 1);
        // getChatList answers with the list as a JSON array string in the result message.
        return new JSONArray(calls.last().getMessage());
    }

    /**
     * Returns an unclosed fragment: callers append their own "}}" to close ext and the message.
     * Head portraits are "h-" plus the name, so ext("王五", ...) shows up as headImage "h-王五", which
     * tells which side's details were used.
     */
    private static String ext(String fromName, String fromChatId, String toName, String toChatId) {
        return "\"ext\":{\"from_username\":\"" + fromName + "\",\"from_chatId\":\"" + fromChatId + "\",\"from_headportrait\":\"h-" + fromName
                + "\",\"to_username\":\"" + toName + "\",\"to_chatId\":\"" + toChatId + "\",\"to_headportrait\":\"h-" + toName + "\"";
    }

    // ---- the jobs, one each ----

    @Test
    public void imloginSignsInLoadsTheNotDisturbGroupsAndPushesEleven() throws Exception {
        Calls calls = login();
        // The status is compared by ordinal because the recorded result holds it as an int.
        assertEquals(PluginResult.Status.OK.ordinal(), calls.last().getStatus());
        assertEquals("zhangsan", EMClient.getInstance().getCurrentUser());
        // The last push is the quoted string "11" with keepCallback set, so the listener stays
        // open for further pushes.
        assertEquals("\"11\"", listener.last().getMessage());
        assertTrue(listener.last().getKeepCallback());
        // zhangsan has notifications off in group 501 only
        assertTrue(HuanxinUtil.get().getNotDisturbIds().contains("\"id\":\"501\""));
        assertFalse(HuanxinUtil.get().getNotDisturbIds().contains("\"id\":\"502\""));
        // These saved preferences are what a later login falls back on when it is given no
        // baseUrl.
        assertEquals(server.baseUrl(), SharePreferenceUtil.getStringData(activity, "baseUrl"));
        assertEquals("zhangsan", SharePreferenceUtil.getStringData(activity, "name"));
        assertEquals("张三", HuanxinUtil.get().getFrom_username());
    }

    @Test
    public void imloginKeepsTheSavedBaseUrlWhenNoneIsGiven() throws Exception {
        login();
        exec("HuanXinPlugin", "imlogout", "[]");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return EMClient.getInstance().getCurrentUser() == null;
            }
        });
        // Cleared so the assertion can pass only if imlogin with an empty baseUrl restored the
        // address saved by the first login.
        Constant.BASEURL = null;
        Calls calls = exec("HuanXinPlugin", "imlogin", loginArgs("zhangsan", ""));
        await(calls, 1);
        assertEquals(server.baseUrl(), Constant.BASEURL);
    }

    @Test
    public void anUnknownUserAnswersUserNotFound() throws Exception {
        grantStorage();
        // Storage is granted, so the only reason login can fail here is the unknown user. The
        // answer is the quoted string user_not_found.
        Calls calls = exec("HuanXinPlugin", "imlogin", loginArgs("nobody", server.baseUrl()));
        await(calls, 1);
        assertEquals("\"user_not_found\"", calls.last().getMessage());
        assertFalse(EMClient.getInstance().isConnected());
    }

    @Test
    public void withoutStoragePermissionLoginAsksAndARefusalAnswersTheError() throws Exception {
        // No grantStorage here, so login pauses on a permission request until the result below is
        // delivered.
        Calls calls = exec("HuanXinPlugin", "imlogin", loginArgs("zhangsan", server.baseUrl()));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(activity).getLastRequestedPermission() != null;
            }
        });
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, asked[0]);
        // Clears the pending-request flag on the Activity, which the framework would clear itself
        // when it dispatches a result; here the result is delivered by a direct call.
        ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
        // -1 is PackageManager.PERMISSION_DENIED for both requested permissions, which makes
        // imlogin answer with ERROR and sign nobody in.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked, new int[] {-1, -1});
        await(calls, 1);
        assertEquals(PluginResult.Status.ERROR.ordinal(), calls.last().getStatus());
        assertNull(EMClient.getInstance().getCurrentUser());
    }

    /** Records startActivityIfNeeded, which the host hands to the system without a trace. */
    @Implements(Activity.class)
    public static class ShadowStartIfNeeded extends ShadowActivity {
        /**
         * Static because Robolectric creates the shadow instance and the test cannot reach it.
         * Copy-on-write, so the test thread can read the list while adds happen elsewhere.
         */
        static final List<Intent> started = new CopyOnWriteArrayList<Intent>();

        @Implementation
        protected boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
            started.add(intent);
            // Returning true reports the activity as started, so the caller goes on as if it had
            // opened.
            return true;
        }
    }

    @Test
    @Config(shadows = ShadowStartIfNeeded.class)
    public void aTappedGroupChatPushOpensTheChatAsTheSignedInUserAfterLogin() throws Exception {
        // A first login and logout leave nobody signed in, so the tapped push arrives before any
        // session exists.
        login();
        exec("HuanXinPlugin", "imlogout", "[]");
        waitFor(() -> EMClient.getInstance().getCurrentUser() == null);
        String pushed = "{\"chatId\":\"501\",\"from_user_id\":\"1003\",\"from_username\":\"王五\",\"from_headportrait\":\"\","
                + "\"to_user_id\":\"g501\",\"to_username\":\"项目组\",\"to_headportrait\":\"\"}";
        // setPackage keeps the broadcast to this app's receivers. The content carries push_type
        // chat, chatType groupChat and the chat bean as a nested JSON string.
        activity.sendBroadcast(new Intent(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED).setPackage(activity.getPackageName()).putExtra("content",
                new JSONObject().put("push_type", "chat").put("chatType", "groupChat").put("bean", pushed).toString()));
        // Running the main looper lets the receiver handle the broadcast and start the host
        // activity. That started intent is then handed to the activity as a new intent, as when
        // the app is brought to the front.
        ShadowLooper.idleMainLooper();
        controller.newIntent(shadowOf(activity.getApplication()).getNextStartedActivity());
        // The pending chat opens only at the end of this second login, which is why the shadow's
        // recorded intent is read after it.
        login();
        Intent started = ShadowStartIfNeeded.started.get(0);
        assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("type", 0));
        ChatParamBean bean = new Gson().fromJson(started.getStringExtra("bean"), ChatParamBean.class);
        // The from side is the signed-in user from loginArgs (1001), not the push's from_user_id
        // 1003, while to_user_id comes from the push (g501).
        assertEquals("1001", bean.getFrom_user_id());
        assertEquals("张三", bean.getFrom_username());
        assertEquals("g501", bean.getTo_user_id());
        // The push flag is cleared once the chat has been opened, so a later login does not open
        // it again.
        assertFalse(Constant.push);
    }

    @Test
    public void aMalformedPushUriOpensNothingAndLoginEnds() throws Exception {
        // A uri with neither component nor action still lets login end, since login() waits for
        // all three listener pushes, and the flag is still cleared.
        Constant.uri = "intent:#Intent;X.a=1;end";
        Constant.push = true;
        login();
        assertFalse(Constant.push);
    }

    @Test
    public void imlogoutSignsOutClearsTheSavedNameAndDetachesTheListeners() throws Exception {
        login();
        exec("HuanXinPlugin", "imlogout", "[]");
        // Both preferences must read as the empty string rather than missing, or the condition
        // never holds.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "".equals(SharePreferenceUtil.getStringData(activity, "name"))
                        && "".equals(SharePreferenceUtil.getStringData(activity, "password"));
            }
        });
        assertFalse(EMClient.getInstance().isConnected());
        // signed in again elsewhere (no listener attached): a message no longer reaches this plugin
        int seen = listener.results.size();
        // Signs in through EMClient directly, bypassing the plugin, so the plugin attaches no
        // listener of its own.
        EMClient.getInstance().login("zhangsan", "123456", new com.hyphenate.EMCallBack() {
            public void onSuccess() {
            }

            public void onError(int code, String error) {
            }

            public void onProgress(int progress, String status) {
            }
        });
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return EMClient.getInstance().isConnected();
            }
        });
        // Once the conversation exists the message was delivered, so an unchanged listener count
        // shows the detached listener got nothing.
        send("{\"from\":\"lisi\",\"to\":\"zhangsan\",\"body\":{\"txt\":\"在吗\"}}");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return EMClient.getInstance().chatManager().getConversation("lisi") != null;
            }
        });
        assertEquals(seen, listener.results.size());
    }

    @Test
    public void addFriendSendsTheInvitation() throws Exception {
        login();
        // The invitation is checked on the server's data rather than through a plugin answer,
        // polling until the invite record appears.
        exec("HuanXinPlugin", "addFriend", "[{\"toAddUsername\":\"wangwu\",\"reason\":\"加个好友\"}]");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.data.find("invite", "to", "wangwu") != null;
            }
        });
        Map<String, String> invite = server.data.find("invite", "to", "wangwu");
        assertEquals("zhangsan", invite.get("from"));
        assertEquals("加个好友", invite.get("reason"));
    }

    @Test
    public void createGroupMakesAPrivateGroupOf200WhereMembersMayInvite() throws Exception {
        login();
        // Only a name is given. The record shows the creator as the sole member, 200 as maxUsers,
        // and the private member-can-invite style.
        exec("HuanXinPlugin", "createGroup", "[{\"groupName\":\"新群\"}]");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.data.find("group", "groupName", "新群") != null;
            }
        });
        Map<String, String> group = server.data.find("group", "groupName", "新群");
        assertEquals("zhangsan", group.get("members"));
        assertEquals("200", group.get("maxUsers"));
        assertEquals("EMGroupStylePrivateMemberCanInvite", group.get("style"));
    }

    @Test
    public void chatOpensChatActivityWhenSignedInElseToasts() throws Exception {
        // to_user_id is empty and the group is named by to_chatId 501. The first call comes before
        // any login, so it must toast and start no activity.
        String args = "[{\"chatType\":\"groupChat\",\"from_user_id\":\"1001\",\"from_username\":\"张三\",\"to_user_id\":\"\","
                + "\"to_username\":\"项目组\",\"to_chatId\":\"501\"}]";
        exec("HuanXinPlugin", "chat", args);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "网络出现问题，请尝试重新登录".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());

        login();
        exec("HuanXinPlugin", "chat", args);
        final Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent, so the condition stores it in started[0]
        // instead of fetching it twice.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(activity.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        assertEquals(ChatActivity.class.getName(), started[0].getComponent().getClassName());
        // Type 2 is what a groupChat opens with here and in the tapped-push test.
        assertEquals(2, started[0].getIntExtra("type", 0));
        ChatParamBean bean = new Gson().fromJson(started[0].getStringExtra("bean"), ChatParamBean.class);
        assertEquals("501", bean.getChatId());
        assertEquals("项目组", bean.getTo_username());
    }

    @Test
    public void getChatListListsConversationsNewestFirstWithoutTheOwnUserAndCorrectsTheBadge() throws Exception {
        login();
        // The timestamps space the messages out: lisi at now-2000, the own-user note at now-1000,
        // and two from wangwu at now. With the own-user conversation dropped, two entries remain:
        // wangwu is newest, with 2 unread and the later text as its last message.
        long now = System.currentTimeMillis();
        sendAndWait("{\"from\":\"lisi\",\"to\":\"zhangsan\",\"time\":" + (now - 2000) + ",\"body\":{\"txt\":\"你好\"}," + ext("李四", "1002", "张三", "1001") + "}}");
        sendAndWait("{\"from\":\"zhangsan\",\"to\":\"zhangsan\",\"time\":" + (now - 1000) + ",\"body\":{\"txt\":\"备忘\"}," + ext("张三", "1001", "张三", "1001") + "}}");
        sendAndWait("{\"from\":\"wangwu\",\"to\":\"zhangsan\",\"time\":" + now + ",\"body\":{\"txt\":\"开会\"}," + ext("王五", "1003", "张三", "1001") + "}}");
        sendAndWait("{\"from\":\"wangwu\",\"to\":\"zhangsan\",\"time\":" + now + ",\"body\":{\"txt\":\"马上\"}," + ext("王五", "1003", "张三", "1001") + "}}");
        JSONArray list = chatList();
        assertEquals(2, list.length());
        JSONObject first = list.getJSONObject(0);
        assertEquals("wangwu", first.getString("toChatUsername"));
        assertEquals("singleChat", first.getString("chatType"));
        assertEquals(2, first.getInt("unreadMessagesCount"));
        assertEquals("马上", first.getString("lastMessage"));
        assertEquals("王五", first.getString("toChatNickName"));
        assertEquals("h-王五", first.getString("headImage"));
        // received: from_chatId names this side, to_chatId the other
        assertEquals("1001", first.getString("from_chatId"));
        assertEquals("1003", first.getString("to_chatId"));
        assertEquals("lisi", list.getJSONObject(1).getString("conversationId"));
        // the badge: 4 unread chat messages (the own-user one counts) plus the server's 2 notices
        List<Integer> badges = new ArrayList<Integer>();
        // Snapshot taken right after chatList returns, before the corrected badge is awaited, to
        // show the uncorrected count of 4 was broadcast first.
        for (Intent i : shadowOf(activity.getApplication()).getBroadcastIntents()) {
            if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) badges.add(i.getIntExtra("badge_count", -1));
        }
        // Exactly one broadcast may carry 6, the 4 unread messages plus the server's 2 notices, so
        // a correction sent twice also fails.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                int n = 0;
                for (Intent i : shadowOf(activity.getApplication()).getBroadcastIntents()) {
                    if (i.getIntExtra("badge_count", -1) == 6) n++;
                }
                return n == 1;
            }
        });
        assertTrue(badges.contains(4));
    }

    @Test
    public void addMessageListenerKeepsTheCallbackAndAnswersEleven() throws Exception {
        // Works without login: the answer comes at once, as "11" with keepCallback set.
        Calls calls = exec("HuanXinPlugin", "addMessageListener", "[]");
        await(calls, 1);
        assertEquals("\"11\"", calls.last().getMessage());
        assertTrue(calls.last().getKeepCallback());
    }

    @Test
    public void removeConversationDropsItAndPushesEleven() throws Exception {
        login();
        sendAndWait("{\"from\":\"lisi\",\"to\":\"zhangsan\",\"body\":{\"txt\":\"你好\"}," + ext("李四", "1002", "张三", "1001") + "}}");
        // removeConversation answers through the message listener, not its own Calls, so the wait
        // is on the listener's count.
        int seen = listener.results.size();
        exec("HuanXinPlugin", "removeConversation", "[{\"conversationId\":\"lisi\"}]");
        await(listener, seen + 1);
        assertNull(EMClient.getInstance().chatManager().getConversation("lisi"));
        assertEquals(0, chatList().length());
    }

    @Test
    public void getWordHeadImageAnswersTheUriOfAGeneratedPng() throws Exception {
        Calls calls = exec("HuanXinPlugin", "getWordHeadImage", "[{\"nickName\":\"张三丰\"}]");
        await(calls, 1);
        // The message is a JSON-quoted string, and wrapping it in brackets lets JSONArray unquote
        // it, e.g. "\"file:/x.png\"" becomes file:/x.png.
        String uri = new JSONArray("[" + calls.last().getMessage() + "]").getString(0);
        assertTrue(uri.startsWith("file:/"));
        File file = new File(new java.net.URI(uri));
        assertTrue(file.length() > 0);
    }

    @Test
    public void showNativeAlertsButtonAnswersLoginStateAndClosesTheChatScreens() throws Exception {
        // loginState is requested before the alert. Its Calls stays empty until the positive
        // button is pressed, as checked before the click.
        Calls state = exec("HuanXinPlugin", "loginState", "[]");
        // A set-up ChatActivity is open so the test can show that the button's click finishes the
        // chat screens.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        exec("HuanXinPlugin", "showNativeAlert", "[{\"alertContent\":\"请重新登录\"}]");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("请重新登录", shadowOf(alert).getMessage().toString());
        assertTrue(state.results.isEmpty());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(state, 1);
        assertEquals("\"11\"", state.last().getMessage());
        // The answer does not keep the callback, so loginState gets this single reply.
        assertFalse(state.last().getKeepCallback());
        assertFalse(alert.isShowing());
        assertTrue(chat.isFinishing());
    }

    @Test
    public void autorunAndBackstagerunOpenTheMakersSettingsElseTheAppDetails() throws Exception {
        // The manufacturer is set before phoneBrand is called, which answers it as a quoted
        // string.
        org.robolectric.shadows.ShadowBuild.setManufacturer("Xiaomi");
        Calls brand = exec("HuanXinPlugin", "phoneBrand", "[]");
        await(brand, 1);
        assertEquals("\"Xiaomi\"", brand.last().getMessage());

        ComponentName autoStart = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Registering the settings activity makes it resolvable, so autorun opens it. backstagerun
        // has no such registration and falls back.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(autoStart);
        exec("HuanXinPlugin", "autorun", "[]");
        Intent started = nextStarted();
        assertEquals(autoStart, started.getComponent());

        // no background-run screen on this phone: the app's details settings
        exec("HuanXinPlugin", "backstagerun", "[]");
        started = nextStarted();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:" + activity.getPackageName(), started.getData().toString());
    }

    /**
     * Polls for and consumes the next started intent, so each call returns a different start.
     */
    private Intent nextStarted() throws Exception {
        final Intent[] started = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(activity.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void thePreviewShowsMentionsDraftsFlagsAndTheGroupSender() throws Exception {
        login();
        // em_at_list is itself a JSON string holding an array naming the signed-in user. That adds
        // the mention prefix and the sender's name before the text, and sets isRedMessage to "1".
        sendAndWait("{\"from\":\"wangwu\",\"to\":\"g501\",\"chatType\":\"GroupChat\",\"body\":{\"txt\":\"看一下\"},"
                + ext("王五", "1003", "项目组", "501") + ",\"em_at_list\":\"[\\\"zhangsan\\\"]\"}}");
        // A NOTIFY_FLAG body is previewed by its cmd_text unless a draft is saved for the
        // conversation.
        sendAndWait("{\"from\":\"lisi\",\"to\":\"g502\",\"chatType\":\"GroupChat\",\"body\":{\"txt\":\"NOTIFY_FLAG\"},"
                + ext("李四", "1002", "全体员工", "502") + ",\"cmd_text\":\"视频通话结束\"}}");
        // The emoji code in the text is replaced in the preview by a placeholder word.
        sendAndWait("{\"from\":\"lisi\",\"to\":\"zhangsan\",\"body\":{\"txt\":\"你好[ee_3]\"}," + ext("李四", "1002", "张三", "1001") + "}}");
        SharePreferenceUtil.setStringData(activity, "draft_g502", "写了一半");
        JSONArray list = chatList();
        JSONObject group = find(list, "g501"), flag = find(list, "g502"), single = find(list, "lisi");
        assertEquals("[有人@我]王五:看一下", group.getString("lastMessage"));
        assertEquals("1", group.getString("isRedMessage"));
        assertEquals("groupChat", group.getString("chatType"));
        // a flag shows its cmd_text; the draft then replaces it
        assertEquals("[草稿]写了一半", flag.getString("lastMessage"));
        SharePreferenceUtil.setStringData(activity, "draft_g502", "");
        assertEquals("视频通话结束", find(chatList(), "g502").getString("lastMessage"));
        assertEquals("你好[表情]", single.getString("lastMessage"));
        // A single chat with no mention has no isRedMessage key at all, rather than a "0".
        assertFalse(single.has("isRedMessage"));
    }

    /**
     * Matches on conversationId and throws AssertionError when it is absent, so a missing entry
     * fails as an assertion instead of a null dereference.
     */
    private static JSONObject find(JSONArray list, String id) throws Exception {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("conversationId").equals(id)) return list.getJSONObject(i);
        }
        throw new AssertionError(id + " not listed");
    }

    @Test
    public void theTimeShowsTodayYesterdayAndOlderForms() throws Exception {
        login();
        long now = System.currentTimeMillis();
        // 86,400,000 ms. Subtracting it from now gives yesterday's entry, and five times it gives
        // the older one.
        long day = 24 * 3600 * 1000L;
        sendAndWait("{\"from\":\"lisi\",\"to\":\"zhangsan\",\"time\":" + now + ",\"body\":{\"txt\":\"a\"}," + ext("李四", "1002", "张三", "1001") + "}}");
        sendAndWait("{\"from\":\"wangwu\",\"to\":\"zhangsan\",\"time\":" + (now - day) + ",\"body\":{\"txt\":\"b\"}," + ext("王五", "1003", "张三", "1001") + "}}");
        sendAndWait("{\"from\":\"wangwu\",\"to\":\"g501\",\"chatType\":\"GroupChat\",\"time\":" + (now - 5 * day) + ",\"body\":{\"txt\":\"c\"},"
                + ext("王五", "1003", "项目组", "501") + "}}");
        JSONArray list = chatList();
        // The expected strings are built with the default time zone and the same patterns: today
        // as HH:mm:ss, yesterday with a prefix before HH:mm:ss, and older as MM-dd HH:mm:ss.
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date(now));
        assertEquals(time, find(list, "lisi").getString("lastMessageTime"));
        assertEquals("昨天 " + new SimpleDateFormat("HH:mm:ss").format(new Date(now - day)), find(list, "wangwu").getString("lastMessageTime"));
        assertEquals(new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date(now - 5 * day)), find(list, "g501").getString("lastMessageTime"));
    }

    @Test
    public void aGroupInTheNotDisturbListIsMarkedOne() throws Exception {
        login();
        sendAndWait("{\"from\":\"wangwu\",\"to\":\"g501\",\"chatType\":\"GroupChat\",\"body\":{\"txt\":\"a\"}," + ext("王五", "1003", "项目组", "501") + "}}");
        sendAndWait("{\"from\":\"wangwu\",\"to\":\"g502\",\"chatType\":\"GroupChat\",\"body\":{\"txt\":\"b\"}," + ext("王五", "1003", "全体员工", "502") + "}}");
        JSONArray list = chatList();
        // Group 501 is in the not-disturb list fetched at login (see the first login test) and is
        // marked 1. Group 502 is not, and is marked 0.
        assertEquals(1, find(list, "g501").getInt("notification"));
        assertEquals(0, find(list, "g502").getInt("notification"));
        // a group's peer details are the to_* ones
        assertEquals("项目组", find(list, "g501").getString("toChatNickName"));
    }

    /**
     * A public static class with a public onEvent method, so the default EventBus can find the
     * method by name and call it with each EventBusReAdd.
     */
    public static class Refreshes {
        final List<EventBusReAdd> events = new ArrayList<EventBusReAdd>();

        public void onEvent(EventBusReAdd event) {
            events.add(event);
        }
    }

    @Test
    public void anIncomingMessageRefreshesParsesTheMentionAndPushesEleven() throws Exception {
        login();
        Refreshes refreshes = new Refreshes();
        EventBus.getDefault().register(refreshes);
        // Unregistered in finally, so a failed wait does not leave a subscriber on the shared
        // default bus for later tests.
        try {
            // An em_at_list of ALL mentions everyone, which puts g502 into the helper's at-me
            // groups.
            sendAndWait("{\"from\":\"lisi\",\"to\":\"g502\",\"chatType\":\"GroupChat\",\"body\":{\"txt\":\"@所有人\"},"
                    + ext("李四", "1002", "全体员工", "502") + ",\"em_at_list\":\"ALL\"}}");
        } finally {
            EventBus.getDefault().unregister(refreshes);
        }
        assertEquals("\"11\"", listener.last().getMessage());
        assertEquals("refresh", refreshes.events.get(0).getState());
        assertTrue(com.hyphenate.easeui.model.EaseAtMessageHelper.get(activity).getAtMeGroups().contains("g502"));
    }

    @Test
    public void anotherDeviceSigningInShowsTheToastAndTheAlert() throws Exception {
        login();
        // Posting a second login for the same user to /chat/login stands for another device
        // signing in. This client is then dropped, with both the alert and the toast, and is left
        // disconnected.
        HttpURLConnection con = (HttpURLConnection) new URL(server.baseUrl() + "/chat/login").openConnection();
        con.setRequestMethod("POST");
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write("{\"username\":\"zhangsan\",\"password\":\"123456\"}".getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, con.getResponseCode());
        waitForAlert("您的账号已在其他手机登录，如非本人操作请尽快重新登录后修改密码");
        assertEquals("该帐号在其他设备登录", ShadowToast.getTextOfLatestToast());
        assertFalse(EMClient.getInstance().isConnected());
    }

    @Test
    public void aRemovedUserGetsThePermissionAlert() throws Exception {
        login();
        // Removing the user's record from the server data produces the permission alert, and with
        // it no toast at all.
        server.data.remove(server.data.find("user", "account", "zhangsan"));
        waitForAlert("您的IM聊天权限已被管理员关闭，请退出后重新登录");
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Requires a showing dialog whose message equals the text exactly, so an earlier different
     * alert does not satisfy the wait.
     */
    private void waitForAlert(final String message) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
                return alert != null && alert.isShowing() && message.equals(shadowOf(alert).getMessage().toString());
            }
        });
    }

    @Test
    public void aLostConnectionToastsOnlyWithoutNetwork() throws Exception {
        login();
        // The server stops while the network is still up, so losing the connection must not toast.
        server.stop();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !EMClient.getInstance().isConnected();
            }
        });
        // The sleep and the looper run give any posted toast time to appear before the check that
        // none did.
        Thread.sleep(200);
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNull(ShadowToast.getTextOfLatestToast());

        // the service comes back, then the phone loses its network and the service goes again
        server = StubServer.start(server.port(), new File("stubs/server/data.txt"), Files.createTempDirectory("files").toFile());
        exec("HuanXinPlugin", "imlogin", loginArgs("zhangsan", server.baseUrl()));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return EMClient.getInstance().isConnected();
            }
        });
        // A null active network means no network. Stopping the server after that must produce the
        // bad-network toast.
        shadowOf((ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        server.stop();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "网络不好，请稍后再试".equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    @Test
    public void initUncaughtLogsTheCrashAndHandsItOn() throws Exception {
        final List<Throwable> handedOn = new ArrayList<Throwable>();
        // The previous default handler is kept and restored in finally, so the crash handling
        // installed here does not leak into later tests.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                handedOn.add(e);
            }
        });
        try {
            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
            // After initUncaught the default handler both writes the crash log and passes the
            // throwable to the handler that was in place before, which is the one recording into
            // handedOn.
            chat.initUncaught();
            RuntimeException crash = new RuntimeException("boom");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(crash, handedOn.get(0));
            // The log is written under the app's external files directory in Logs, and the first
            // file must hold the exception's text.
            File[] logs = new File(activity.getExternalFilesDir(null), "Logs").listFiles();
            assertNotNull(logs);
            assertTrue(new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8).contains("RuntimeException: boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void getJsonAnswersEmptyForAMissingKeyAndGetSpellsTheInitial() throws Exception {
        JSONObject json = new JSONObject("{\"a\":\"x\"}");
        // getJSON answers "" instead of throwing for a missing key. getSpells answers an uppercase
        // initial for a Chinese or Latin first character, e.g. "lucy" gives "L", and "#" for a
        // digit.
        assertEquals("x", HuanxinUtil.get().getJSON(json, "a"));
        assertEquals("", HuanxinUtil.get().getJSON(json, "b"));
        assertEquals("Z", HuanxinUtil.get().getSpells("张"));
        assertEquals("L", HuanxinUtil.get().getSpells("lucy"));
        assertEquals("#", HuanxinUtil.get().getSpells("1"));
    }
}
