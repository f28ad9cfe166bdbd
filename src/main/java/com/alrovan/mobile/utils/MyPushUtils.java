/*
 * Holds process-wide push state shared by the plugin and the push receivers: one ProperPushSdk,
 * one SharedPreferences file and the IPushMsg listener. The stored appId and pushUrl feed the
 * SDK's params; updateInitConfig writes them and forces the SDK to re-read them, rebinding when
 * they changed. The push mode follows the SDK's phone type. Notification taps are stored before
 * the app is launched, so the plugin can deliver them. Badge commands in a payload become a badge
 * count and, optionally, a native notification.
 */
package com.alrovan.mobile.utils;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.alrovan.common.utils.ui.badge.BadgeUtil;
import com.alrovan.mobile.basepush.AndroidPhoneType;
import com.alrovan.mobile.basepush.ProperPushSdk;
import com.alrovan.mobile.basepush.ProperPushSdkInitParams;
import com.alrovan.mobile.basepush.PushMode;
import com.alrovan.pushvendor.MyNotificationClickReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class MyPushUtils
{
    private static final String STORE_FILE_NAME = "ppsf3_14159_1";
    private static final String STORE_KEY_CURRENT_OPEN_NOFIFICATION_CONTENT = "current_open_notification_content";
    private static final String STORE_KEY_APP_ID = "app_id";
    private static final String STORE_KEY_PUSH_URL = "push_url";

    private static SharedPreferences storeFile;
    /**
     * The last listener registered through setPushMsg; it stays null until one is set.
     */
    public static IPushMsg pushMsg;

    private static ProperPushSdk properPushSdk;

    public static synchronized ProperPushSdk getProperPushSdk(Context context)
    {
        return getProperPushSdk(context, false);
    }

    /**
     * With force false, returns the existing SDK or creates one from the stored appId and pushUrl,
     * using empty strings when unset. With force true and an existing SDK, compares the stored
     * values with the SDK's current params. On any difference or a null current value, it replaces
     * the params and redoes all bindings for the current push mode.
     */
    public static synchronized ProperPushSdk getProperPushSdk(Context context, boolean forceResetAppidAndPushUrl)
    {
        if (properPushSdk == null || forceResetAppidAndPushUrl)
        {
            ProperPushSdkInitParams params = new ProperPushSdkInitParams();

            SharedPreferences storeFile = getStoreFile(context);
            params.setAppid(storeFile.getString(STORE_KEY_APP_ID, ""));
            params.setPushUrl(storeFile.getString(STORE_KEY_PUSH_URL, ""));

            if (properPushSdk == null)
            {
                properPushSdk = new ProperPushSdk(params);
            }
            else
            {
                String savedPuahUrl = properPushSdk.getParams().getPushUrl();
                String savedAppid = properPushSdk.getParams().getAppid();

                if (savedPuahUrl == null
                    || savedAppid == null
                    || !savedPuahUrl.equals(params.getPushUrl())
                    || !savedAppid.equals(params.getAppid()))
                {
                    properPushSdk.setParams(params);
                    // getPushMode re-enters getProperPushSdk; the class lock is reentrant and
                    // properPushSdk is already non-null, so the call returns this same instance
                    // without recursing further.
                    properPushSdk.reBindAllInfo(context, getPushMode(context));
                }
            }
        }
        return properPushSdk;
    }

    @SuppressLint("WrongConstant")
    private static synchronized SharedPreferences getStoreFile(Context context)
    {
        if (storeFile == null)
        {
            // Cached after the first call, so every later call returns the same preferences object
            // whatever context it is given.
            storeFile = context.getSharedPreferences(STORE_FILE_NAME, Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);
        }
        return storeFile;
    }

    //更新推送服务器的基本信息
    public static void updateInitConfig(Context context, JSONObject initParams) throws JSONException
    {
        // Compares the incoming pair with the stored pair, and only when either differs saves both
        // and forces the SDK to re-read them. For example, stored ("a","u1") and incoming
        // ("a","u2") saves ("a","u2") and rebinds; identical values change nothing.
        try
        {
            String appId = initParams.getString("appId");
            // A missing "appId" or "pushUrl" throws to the caller, and the stored config and SDK
            // stay unchanged.
            String pushUrl = initParams.getString("pushUrl");

            boolean pushParamsExists = false;
            //判断是否配置信息是否有所改变
            {
                SharedPreferences storeFile = getStoreFile(context);
                String savedAppId = storeFile.getString(STORE_KEY_APP_ID, "");
                String savedPuahUrl = storeFile.getString(STORE_KEY_PUSH_URL, "");
                pushParamsExists = savedAppId.equals(appId) && savedPuahUrl.equals(pushUrl);
                if (!pushParamsExists)
                    storeFile.edit().putString(STORE_KEY_APP_ID, appId).putString(STORE_KEY_PUSH_URL, pushUrl).apply();
            }

            if (!pushParamsExists)
            {
                getProperPushSdk(context, true);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Logged, then rethrown unchanged, so the caller reports the original exception.
            throw e;
        }
    }

    public static void setCurrentOpenNotificationContent(Context context, String content)
    {
        SharedPreferences storeFile = getStoreFile(context);
        storeFile.edit().putString(STORE_KEY_CURRENT_OPEN_NOFIFICATION_CONTENT, content).apply();
    }

    public static String getCurrentOpenNotificationContent(Context context)
    {
        SharedPreferences storeFile = getStoreFile(context);
        // Returns an empty string when nothing is saved, and the plugin treats empty as no pending
        // tap.
        return storeFile.getString(STORE_KEY_CURRENT_OPEN_NOFIFICATION_CONTENT, "");
    }

    public static PushMode getPushMode(Context context)
    {
        AndroidPhoneType androidPhoneType = getProperPushSdk(context).getAndroidPhoneType();
        // Any phone type other than huawei maps to xiaomi, so only these two modes can come back.
        return androidPhoneType == AndroidPhoneType.huawei ? PushMode.huawei : PushMode.xiaomi;
    }

    /**
     * Saves msg first so the plugin finds it on initialize or resume, then starts the app's launch
     * activity. NEW_TASK allows starting from a non-activity context, and SINGLE_TOP reuses an
     * instance already on top instead of stacking a new one.
     */
    public static void onOpenNotification(Context context, String msg)
    {
        setCurrentOpenNotificationContent(context, msg);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(launchIntent);
    }

    //系统消息类型推送的通知角标处理
    public static boolean handleSysCmdPush(Context context, JSONObject customs)
    {
        //角标处理
        String mpage = MyJsonUtils.getString(customs, "_proper_mpage");
        String pushType = MyJsonUtils.getString(customs, "push_type");
        // Only payloads with a non-blank _proper_mpage and a push_type other than chat go further.
        // Of those, only mpage "badge" (compared trimmed) is handled and returns true; anything
        // else returns false.
        if (MyStringUtils.isEmpty(mpage) || "chat".equals(pushType)) return false;

        if (MyStringUtils.equals(mpage, "badge"))
        {
            // Defaults to 0 when _proper_badge is absent or cannot be read as an integer.
            int badge = MyJsonUtils.getInt(customs, "_proper_badge", 0);
            String badgeType = MyJsonUtils.getString(customs, "_proper_badge_type");

            // A random id from 8000 to 37999, used as both the notification id and the
            // PendingIntent request code, so each posted notification gets its own click intent.
            int nId = (int) (Math.random() * 30000) + 8000;

            //原生Notification
            Notification notification = null;
            // The native notification is built only when _proper_badge_type is "notification";
            // otherwise notification stays null and only the badge count is sent.
            if (MyStringUtils.equals("notification", badgeType))
            {
                String title = MyJsonUtils.getString(customs, "_proper_title");
                String content = MyJsonUtils.getString(customs, "_proper_content");

                Context ctx = context.getApplicationContext();

                NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                Notification.Builder builder = new Notification.Builder(ctx).setSmallIcon(ctx.getApplicationInfo().icon).setWhen(System.currentTimeMillis()).setAutoCancel(true);
                // Android 8+ posts a notification only on a channel of the app.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    manager.createNotificationChannel(new NotificationChannel("proper_push", "推送通知", NotificationManager.IMPORTANCE_DEFAULT));
                    builder.setChannelId("proper_push");
                }
                Uri soundPath = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);

                // A tap sends the whole payload to MyNotificationClickReceiver as the
                // customContent extra.
                Intent intent = new Intent(context, MyNotificationClickReceiver.class);
                intent.putExtra("customContent", customs.toString());
                // FLAG_ONE_SHOT: the click intent can be sent only once. Android 12+ needs FLAG_IMMUTABLE or FLAG_MUTABLE.
                PendingIntent pi = PendingIntent.getBroadcast(context, nId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

                builder.setContentTitle(title);
                builder.setTicker(content);
                builder.setContentText(content);
                builder.setContentIntent(pi);

                notification = builder.build();
                // Fields set after build override the builder's result: the default notification
                // ringtone, vibration of 0 ms delay, 180 ms on, 80 ms off, 120 ms on, auto-cancel
                // with lights, and no system defaults.
                notification.sound = soundPath;
                notification.vibrate = new long[]{0, 180, 80, 120};
                notification.when = System.currentTimeMillis();
                notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
                notification.defaults = 0;
                // Replaces the ticker set from content above, so the ticker shows the title.
                notification.tickerText = title;
            }

            // The badge count is sent even when no notification was built, with null passed in
            // that case.
            BadgeUtil.sendBadgeNotification(notification, context.getApplicationContext(), badge);
            if (MyStringUtils.equals("notification", badgeType))
            {
                NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                // Posted after the badge call, under the same id as its click intent.
                manager.notify(nId, notification);
            }
            return true;
        }
        return false;
    }

    public static class MyStringUtils
    {
        /**
         * A null-safe comparison that ignores leading and trailing whitespace: " badge " equals
         * "badge", two nulls are equal, and a single null is not.
         */
        public static boolean equals(String str1, String str2)
        {
            if (str1 == str2) return true;
            if (str1 == null || str2 == null) return false;
            if (str1.trim().equals(str2.trim())) return true;
            return false;
        }

        public static boolean startWith(String str, String startWith)
        {
            if (str == null) return false;
            return str.startsWith(startWith);
        }

        public static boolean isNotEmpty(String str)
        {
            return !isEmpty(str);
        }

        public static boolean isEmpty(String str)
        {
            // Blank counts as empty, so null, "" and "  " all return true.
            if (str == null || str.length() == 0) return true;
            if ("".equals(str.trim())) return true;
            return false;
        }
    }

    public static class MyJsonUtils
    {
        public static String getString(JSONObject json, String key)
        {
            return getString(json, key, "");
        }

        public static String getString(JSONObject json, String key, String defaultV)
        {
            // Returns defaultV for a null object or an absent key; otherwise returns the value's
            // string form, so 5 gives "5", true gives "true" and a JSON null gives "null".
            if (json == null || !json.has(key)) return defaultV;

            try
            {
                return json.get(key).toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return defaultV;
        }

        public static int getInt(JSONObject json, String key, int defaultV)
        {
            // Returns defaultV when the value cannot be read as an int; a numeric string such as
            // "3" is converted by getInt to 3.
            if (json == null || !json.has(key)) return defaultV;

            try
            {
                return json.getInt(key);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return defaultV;
        }
    }

    /**
     * Listener for pass-through push messages; the plugin implements it and forwards each message
     * to the web view.
     */
    public interface IPushMsg
    {
        void onNewMsg(JSONObject msg);
    }

    public static void setPushMsg(IPushMsg pushMsg)
    {
        MyPushUtils.pushMsg = pushMsg;
    }
}
