/*
 * Tests the push layer against a StubServer: the ProperpushPlugin actions through the plugin
 * manager, and the Xiaomi and Huawei receivers through the broadcasts their push services send.
 * What the app binds is read back from the server's pushbinding table, keyed by this device's id.
 * What reaches the web layer is read as the last javascript: URL the Cordova web view loaded.
 * Before each test, statics in the push classes are cleared and a new server is started ahead of
 * app boot, so every test runs as a fresh install; the server is stopped afterwards.
 */
package com.pj.icmp.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.alrovan.common.utils.ui.badge.BadgeUtil;
import com.alrovan.mobile.basepush.ProperPushSdk;
import com.alrovan.mobile.basepush.utils.PushSdkUtils;
import com.alrovan.mobile.utils.MyPushUtils;
import com.alrovan.mobile.utils.hms.agent.HMSAgent;
import com.huawei.hms.support.api.push.PushReceiver;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/** The push part: ProperpushPlugin through the plugin manager, the receivers through the broadcasts the push services send. */
public class PushTest extends AppTest {

    private StubServer server;
    private Application app;

    /** The push code keeps its stores and SDK in statics: each test starts as a fresh install. */
    @Before
    @Override
    public void startApp() throws Exception {
        // These statics are cleared before super.startApp boots the app, so no store file, SDK
        // instance, pending push message or HMS client from an earlier test carries over.
        ReflectionHelpers.setStaticField(MyPushUtils.class, "storeFile", null);
        ReflectionHelpers.setStaticField(MyPushUtils.class, "properPushSdk", null);
        ReflectionHelpers.setStaticField(MyPushUtils.class, "pushMsg", null);
        ReflectionHelpers.setStaticField(ProperPushSdk.class, "storeFile", null);
        ReflectionHelpers.setStaticField(HMSAgent.class, "client", null);
        // The server starts before the app, so pushUrl() can name its address; data.txt seeds the
        // rows the tests look up, such as the other device the bindUserid tests check.
        server = StubServer.start(0, new File("stubs/server/data.txt"), new File("target/stub-files"));
        app = RuntimeEnvironment.getApplication();
        super.startApp();
    }

    /** The plugin starts with the web layer's first call to it. */
    private void startPlugin() {
        // Cordova's plugin manager creates a plugin on its first request, as the web layer's first
        // call would; broadcast tests need it to exist, so there is a plugin to hand messages to.
        webView.getPluginManager().getPlugin("ProperpushPlugin");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String pushUrl() {
        return server.baseUrl() + "/push";
    }

    private Calls init() throws Exception {
        // The argument names the app id, the push URL on this server and Xiaomi credentials; the
        // plugin answers asynchronously, so this waits for that answer.
        Calls calls = exec("ProperpushPlugin", "init", "[{\"appId\":\"icmp\",\"pushUrl\":\"" + pushUrl()
                + "\",\"xiaomi\":{\"theAppid\":\"mi-id\",\"theAppkey\":\"mi-key\"}}]");
        waitFor(() -> calls.last() != null);
        return calls;
    }

    /** The binding the push server holds for this install once it has a push token, waited for. */
    private Map<String, String> tokenBinding() throws Exception {
        // A binding row with an empty push_token counts as not yet bound, so the wait lasts until
        // the push service's token has been posted.
        waitFor(() -> binding() != null && !binding().get("push_token").isEmpty());
        return binding();
    }

    private Map<String, String> binding() {
        return server.data.find("pushbinding", "deviceid", PushSdkUtils.getDeviceId(app));
    }

    private void broadcast(Intent intent) {
        // setPackage makes the broadcast explicit to this app, so its own receivers get it; the
        // idle then runs their onReceive before the test checks anything.
        app.sendBroadcast(intent.setPackage(app.getPackageName()));
        ShadowLooper.idleMainLooper();
    }

    /** What the app last handed to the web layer (a javascript: URL), or the page. */
    private String script() {
        // The app hands callbacks to JavaScript by loading javascript: URLs. clearScript resets
        // the value to about:blank, so a later check can show that nothing new was sent.
        return shadowOf((WebView) webView.getView()).getLastLoadedUrl();
    }

    private void clearScript() {
        ((WebView) webView.getView()).loadUrl("about:blank");
    }

    /** The app was brought to the front by a tap: it is resumed. */
    private void resume() {
        // The pause and resume pair replays the lifecycle that a tap on a notification causes;
        // pending open-notification content is delivered on resume.
        controller.pause().resume();
    }

    @Test
    public void initRegistersWithXiaomiAndTheRegisterResultBindsTheToken() throws Exception {
        // The status is compared by ordinal because PluginResult reports it as an int.
        assertEquals(org.apache.cordova.PluginResult.Status.OK.ordinal(), init().last().getStatus());
        Map<String, String> b = tokenBinding();
        assertEquals("icmp", b.get("appkey"));
        assertEquals("xiaomi", b.get("push_mode"));
        assertEquals("android", b.get("device_type"));
        // The token on the server must be the same one the SDK stored locally.
        assertEquals(ProperPushSdk.getPushTokenStr(app), b.get("push_token"));
    }

    @Test
    public void initOnAHuaweiPhoneGetsTheTokenThroughHmsAndBindsIt() throws Exception {
        // A Huawei manufacturer sends init down the HMS route instead of Xiaomi, which push_mode
        // on the binding records.
        ShadowBuild.setManufacturer("HUAWEI");
        init();
        Map<String, String> b = tokenBinding();
        assertEquals("huawei", b.get("push_mode"));
        assertEquals(ProperPushSdk.getPushTokenStr(app), b.get("push_token"));
    }

    @Test
    public void bindUseridPostsTheUserAndDropsTheUsersOtherDevices() throws Exception {
        init();
        tokenBinding();
        // Precondition from data.txt: another device of the same user is already bound.
        assertNotNull(server.data.find("pushbinding", "deviceid", "old-phone-of-zhangsan"));
        // With unbindOtherDevice true, binding userid 1001 must also remove the other device's
        // row, and the plugin must answer OK.
        Calls calls = exec("ProperpushPlugin", "bindUserid", "[{\"userid\":\"1001\",\"otherInfo\":\"张三\",\"unbindOtherDevice\":true}]");
        waitFor(() -> "1001".equals(binding().get("userid")));
        assertEquals("张三", binding().get("user_other_info"));
        assertEquals(ProperPushSdk.getPushTokenStr(app), binding().get("push_token"));
        assertNull(server.data.find("pushbinding", "deviceid", "old-phone-of-zhangsan"));
        assertEquals(org.apache.cordova.PluginResult.Status.OK.ordinal(), calls.last().getStatus());
    }

    @Test
    public void bindUseridWithoutUnbindOtherDeviceKeepsThem() throws Exception {
        init();
        tokenBinding();
        // Without unbindOtherDevice, the other device's row must survive the bind.
        exec("ProperpushPlugin", "bindUserid", "[{\"userid\":\"1001\",\"otherInfo\":\"张三\"}]");
        waitFor(() -> "1001".equals(binding().get("userid")));
        assertNotNull(server.data.find("pushbinding", "deviceid", "old-phone-of-zhangsan"));
    }

    @Test
    public void initOrBindUseridMissingAKeyAnswersAnError() throws Exception {
        // init lacks pushUrl and bindUserid lacks otherInfo. Both are called before waiting
        // because each answers on its own. The expected messages are the missing-key error text,
        // sent as a JSON string, hence the quotes.
        Calls init = exec("ProperpushPlugin", "init", "[{\"appId\":\"icmp\",\"xiaomi\":{\"theAppid\":\"a\",\"theAppkey\":\"k\"}}]");
        Calls bind = exec("ProperpushPlugin", "bindUserid", "[{\"userid\":\"1001\"}]");
        waitFor(() -> init.last() != null && bind.last() != null);
        assertEquals("\"No value for pushUrl\"", init.last().getMessage());
        assertEquals("\"No value for otherInfo\"", bind.last().getMessage());
    }

    @Test
    public void getDeviceInfoAnswersTheDeviceAndItsToken() throws Exception {
        Calls calls = exec("ProperpushPlugin", "getDeviceInfo", "[]");
        waitFor(() -> calls.last() != null);
        JSONObject info = new JSONObject(calls.last().getMessage());
        assertEquals("android", info.getString("type"));
        assertEquals(android.os.Build.MANUFACTURER, new JSONObject(info.getString("jsonStr")).getString("manufacturer"));
        assertEquals(PushSdkUtils.getDeviceId(app), info.getString("uniqueId"));
        // No init has run, so no token exists yet and pushToken is empty.
        assertEquals("", info.getString("pushToken"));
    }

    private boolean handleSysCmdPush(String customs) throws Exception {
        Calls calls = exec("ProperpushPlugin", "handleSysCmdPush", "[" + customs + "]");
        waitFor(() -> calls.last() != null);
        // The plugin answers an object whose handled flag says whether it took the push as a
        // system command.
        return new JSONObject(calls.last().getMessage()).getBoolean("handled");
    }

    private Intent lastBadge() {
        // Keeps the last badge-update broadcast ever sent, or null if none was sent.
        Intent badge = null;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (BadgeUtil.ACTION_BADGE_COUNT_UPDATE.equals(i.getAction())) badge = i;
        }
        return badge;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void handleSysCmdPushLeavesPushesWithoutMpageAndChatPushes() throws Exception {
        // A push without _proper_mpage, and a chat push even with badge fields, are both left
        // unhandled, and neither sets a badge.
        assertFalse(handleSysCmdPush("{\"push_type\":\"notice\"}"));
        assertFalse(handleSysCmdPush("{\"_proper_mpage\":\"badge\",\"push_type\":\"chat\",\"_proper_badge\":2}"));
        assertNull(lastBadge());
    }

    @Test
    public void aBadgePushSetsTheLauncherBadgeWithoutANotification() throws Exception {
        // A badge page with count 7 is handled: the badge broadcast carries 7 and MainActivity as
        // the launcher class. No notification is posted because _proper_badge_type is not
        // notification.
        assertTrue(handleSysCmdPush("{\"_proper_mpage\":\"badge\",\"_proper_badge\":7}"));
        assertEquals(7, lastBadge().getIntExtra("badge_count", 0));
        assertEquals(MainActivity.class.getName(), lastBadge().getStringExtra("badge_count_class_name"));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void aBadgeNotificationIsPostedAndItsTapReachesTheWebLayer() throws Exception {
        // With _proper_badge_type notification, the same push also posts a notification whose
        // title, text and number come from the push.
        String customs = "{\"_proper_mpage\":\"badge\",\"_proper_badge\":3,\"_proper_badge_type\":\"notification\","
                + "\"_proper_title\":\"新消息\",\"_proper_content\":\"您有3条待办\"}";
        assertTrue(handleSysCmdPush(customs));
        assertEquals(3, lastBadge().getIntExtra("badge_count", 0));
        Notification n = notifications().get(0);
        assertEquals("新消息", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("您有3条待办", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.number);
        // The small icon must be a real resource and the notification's channel must be
        // registered; Android doesn't show notifications lacking either on channel-based versions.
        assertTrue(n.getSmallIcon() != null && n.getSmallIcon().getResId() != 0);
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(n.getChannelId()));

        // Firing the content intent does what a tap would: MainActivity starts, and the resume
        // that follows delivers the original customs under properCustoms.
        n.contentIntent.send();
        ShadowLooper.idleMainLooper();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        resume();
        assertEquals("javascript:window.plugins.properpush.openNotificationInAndroidCallback({\"properCustoms\":" + customs + "});", script());
    }

    @Test
    public void theOpenNotificationIsDeliveredOnceOnResume() throws Exception {
        startPlugin();
        // The open content is stored, then delivered on the first resume; the second resume sends
        // nothing because that content was consumed.
        MyPushUtils.onOpenNotification(app, "{\"id\":\"7\"}");
        resume();
        assertEquals("javascript:window.plugins.properpush.openNotificationInAndroidCallback({\"properCustoms\":{\"id\":\"7\"}});", script());
        clearScript();
        resume();
        assertEquals("about:blank", script());
    }

    @Test
    public void anOpenNotificationStoredBeforeThePluginStartsIsDeliveredWhenItStarts() throws Exception {
        // The content is stored while no plugin exists; the first exec creates the plugin, which
        // delivers it right away, with no resume needed.
        MyPushUtils.setCurrentOpenNotificationContent(app, "{\"id\":\"8\"}");
        exec("ProperpushPlugin", "getDeviceInfo", "[]");
        assertEquals("javascript:window.plugins.properpush.openNotificationInAndroidCallback({\"properCustoms\":{\"id\":\"8\"}});", script());
    }

    @Test
    public void theSdkRebindsOnlyWhenTheAppIdOrPushUrlChanged() throws Exception {
        // The SDK is created with appId a, then the config changes to b. The rebind must leave one
        // row with appkey b and none with a. The 300 ms sleep gives a late bind for a time to
        // arrive before the checks.
        MyPushUtils.updateInitConfig(app, new JSONObject().put("appId", "a").put("pushUrl", pushUrl()));
        MyPushUtils.getProperPushSdk(app, true);
        MyPushUtils.updateInitConfig(app, new JSONObject().put("appId", "b").put("pushUrl", pushUrl()));
        waitFor(() -> binding() != null);
        Thread.sleep(300);
        assertEquals("b", binding().get("appkey"));
        assertNull(server.data.find("pushbinding", "appkey", "a"));
    }

    @Test
    public void passThroughMessagesThatAreNoSystemCommandOrAreChatGoToTheWebLayer() throws Exception {
        startPlugin();
        // A push that is not a system command goes to receiveMessageInAndroidCallback with the
        // content under properCustoms.
        broadcast(new Intent(PushMessageReceiver.ACTION_PASS_THROUGH).putExtra("content", "{\"push_type\":\"notice\"}"));
        assertEquals("javascript:window.plugins.properpush.receiveMessageInAndroidCallback({\"properCustoms\":{\"push_type\":\"notice\"}});", script());
        clearScript();
        // A badge system command is handled inside the app, so nothing reaches the web layer and
        // the URL stays about:blank.
        broadcast(new Intent(PushMessageReceiver.ACTION_PASS_THROUGH).putExtra("content", "{\"_proper_mpage\":\"badge\",\"_proper_badge\":1}"));
        assertEquals("about:blank", script());
        // A chat push reaches the web layer even with _proper_mpage badge, since chat pushes are
        // never taken as system commands.
        broadcast(new Intent(PushMessageReceiver.ACTION_PASS_THROUGH).putExtra("content", "{\"_proper_mpage\":\"badge\",\"push_type\":\"chat\"}"));
        assertTrue(script().contains("receiveMessageInAndroidCallback({\"properCustoms\":{\"_proper_mpage\":\"badge\",\"push_type\":\"chat\"}})"));
    }

    @Test
    public void huaweiPassThroughMessagesGoToTheWebLayer() throws Exception {
        startPlugin();
        // Huawei passes the message in the msg extra; it reaches the web layer in the same form as
        // a Xiaomi pass-through.
        broadcast(new Intent(PushReceiver.ACTION_MESSAGE).putExtra("msg", "{\"push_type\":\"notice\"}"));
        assertEquals("javascript:window.plugins.properpush.receiveMessageInAndroidCallback({\"properCustoms\":{\"push_type\":\"notice\"}});", script());
    }

    @Test
    public void huaweiNotificationOpenedMergesThePushMsgArrayAndOpensTheApp() throws Exception {
        startPlugin();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted under id 12, so the test can check that the opened event
        // cancels it by its pushNotifyId.
        manager.notify(12, new Notification.Builder(app).setSmallIcon(app.getApplicationInfo().icon).build());
        broadcast(new Intent(PushReceiver.ACTION_EVENT).putExtra("event", "NOTIFICATION_OPENED")
                .putExtra("pushNotifyId", 12).putExtra("pushMsg", "[{\"a\":1},{\"a\":2,\"b\":3}]"));
        assertNull(shadowOf(manager).getNotification(12));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        resume();
        assertEquals("javascript:window.plugins.properpush.openNotificationInAndroidCallback({\"properCustoms\":{\"a\":2,\"b\":3}});", script());
    }

    private Intent registerResult(long code, String token) {
        // Builds Xiaomi's command-result broadcast for register, with the token as its only
        // argument.
        return new Intent(PushMessageReceiver.ACTION_COMMAND_RESULT).putExtra("command", "register")
                .putExtra("resultCode", code).putExtra("arguments", "[\"" + token + "\"]");
    }

    @Test
    public void onlyARegisterResultWithCode0BindsTheToken() throws Exception {
        // updateInitConfig gives the receiver an appId and push URL to bind with, without running
        // init.
        MyPushUtils.updateInitConfig(app, new JSONObject().put("appId", "icmp").put("pushUrl", pushUrl()));
        // Result code 1 is a refusal: after 300 ms there is still no stored token and no binding.
        // Only code 0 stores and binds the token.
        broadcast(registerResult(1L, "refused"));
        Thread.sleep(300);
        assertEquals("", ProperPushSdk.getPushTokenStr(app));
        assertNull(binding());
        broadcast(registerResult(0L, "token-0"));
        assertEquals("token-0", tokenBinding().get("push_token"));
        assertEquals("token-0", ProperPushSdk.getPushTokenStr(app));
    }

    @Test
    public void aXiaomiChatNotificationTapOpensTheAppWithTheChatUriOtherTapsOpenTheNotification() throws Exception {
        startPlugin();
        String bean = "{\"chatId\":\"c1\",\"from_user_id\":\"1002\",\"from_username\":\"李四\",\"from_headportrait\":\"h2\","
                + "\"to_user_id\":\"1001\",\"to_username\":\"张三\",\"to_headportrait\":\"h1\"}";
        // Tapping a chat notification starts MainActivity with a uri extra. The uri encodes an
        // intent for the chat screen, with type 1 and the bean's from and to users swapped.
        // Nothing is stored as open-notification content.
        broadcast(new Intent(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED).putExtra("content",
                new JSONObject().put("push_type", "chat").put("chatType", "singleChat").put("bean", bean).toString()));
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        Intent chat = Intent.parseUri(launch.getStringExtra("uri"), Intent.URI_INTENT_SCHEME);
        assertEquals("com.alrovan.icmp.demo.activity.ChatActivity", chat.getComponent().getClassName());
        assertEquals(1, chat.getIntExtra("type", 0));
        JSONObject swapped = new JSONObject(chat.getStringExtra("bean"));
        assertEquals("1001", swapped.getString("from_user_id"));
        assertEquals("1002", swapped.getString("to_user_id"));
        assertEquals("", MyPushUtils.getCurrentOpenNotificationContent(app));

        // A tap on a non-chat notification carries no uri extra; its content reaches the web layer
        // on the resume that follows.
        broadcast(new Intent(PushMessageReceiver.ACTION_NOTIFICATION_CLICKED).putExtra("content", "{\"push_type\":\"notice\"}"));
        assertNull(shadowOf(app).getNextStartedActivity().getStringExtra("uri"));
        resume();
        assertEquals("javascript:window.plugins.properpush.openNotificationInAndroidCallback({\"properCustoms\":{\"push_type\":\"notice\"}});", script());
    }
}
