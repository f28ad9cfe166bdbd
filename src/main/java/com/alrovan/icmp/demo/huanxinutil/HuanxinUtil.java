/*
 * Holds one process-wide instance, reached through get(), whose fields carry the signed-in user's
 * identity, the not-disturb list, the cached group members and the open dialogs from screen to
 * screen. Resource lookups go by name through getIdentifier against the app's package. Call and
 * group notices all come from one private builder, notice, as CMD messages whose text body holds a
 * flag and whose attributes hold the people; callers then save or send them, and refreshChats
 * tells the event bus and the plugin. Progress dialogs are posted to the main looper, so they can
 * be requested from any thread.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alrovan.icmp.demo.bean.GroupMemberBean;
import com.alrovan.icmp.demo.bean.ChatParamBean;
import com.alrovan.icmp.demo.bean.EventBusReAdd;
import com.alrovan.plugin.huanxin.HuanXinPlugin;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.ui.EaseChatFragment;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import de.greenrobot.event.EventBus;

import net.sourceforge.pinyin4j.PinyinHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.Map;

/**
 * The IM module's shared helpers and state: the signed-in user's own details, the not-disturb groups,
 * resources by name, generated avatars, the login state and its dialogs.
 */
public class HuanxinUtil {
    /**
     * Created eagerly with the class, so get() never returns null and needs no locking.
     */
    private static final HuanxinUtil instance = new HuanxinUtil();

    /** The activity on top (set by BaseActivity), where the login-state alert shows. */
    public Context dialogContext;

    /**
     * The signed-in user's own id, name and avatar, which stay null until their setters are
     * called.
     */
    private String from_user_id;
    private String from_username;
    private String from_headportrait;
    /**
     * Starts as "[]", an empty JSON array, until setNotDisturbIds replaces it.
     */
    private String notDisturbIds = "[]";
    /**
     * There is at most one progress dialog, and showProgress does nothing while one is showing.
     */
    private ProgressDialog progress;
    private AlertDialog loginStateDialog;
    /**
     * A handler on the main looper, so progress dialogs are created and dismissed on that thread
     * whichever thread calls.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    public static HuanxinUtil get() {
        return instance;
    }

    /** The key's value as text, "" when the object or the key is missing. */
    public String getJSON(JSONObject json, String key) throws JSONException {
        // A missing object or key gives ""; for a present key, optString turns the value into
        // text, so a number comes back as its digits.
        if (json == null || !json.has(key)) return "";
        return json.optString(key);
    }

    public String getFrom_user_id() {
        return from_user_id;
    }

    public void setFrom_user_id(String from_user_id) {
        this.from_user_id = from_user_id;
    }

    public String getFrom_username() {
        return from_username;
    }

    public void setFrom_username(String from_username) {
        this.from_username = from_username;
    }

    public String getFrom_headportrait() {
        return from_headportrait;
    }

    public void setFrom_headportrait(String from_headportrait) {
        this.from_headportrait = from_headportrait;
    }

    /** JSON list of the GroupBeans whose notifications are off. */
    public String getNotDisturbIds() {
        return notDisturbIds;
    }

    public void setNotDisturbIds(String notDisturbIds) {
        this.notDisturbIds = notDisturbIds;
    }

    /**
     * Each of these getters is resource() with a fixed type name, and each returns 0 for an
     * unknown name.
     */
    public int getLayoutId(Context context, String name) {
        return resource(context, name, "layout");
    }

    public int getId(Context context, String name) {
        return resource(context, name, "id");
    }

    public int getDrawableId(Context context, String name) {
        return resource(context, name, "drawable");
    }

    public int getStringId(Context context, String name) {
        return resource(context, name, "string");
    }

    public int getColorId(Context context, String name) {
        return resource(context, name, "color");
    }

    public int getAnimId(Context context, String name) {
        return resource(context, name, "anim");
    }

    public int getRawId(Context context, String name) {
        return resource(context, name, "raw");
    }

    /**
     * getIdentifier returns 0 when no resource of that type and name exists in the app's package.
     */
    private int resource(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** All unread chat messages (the app's badge). */
    public int getMessageCount(Context context) {
        // Counts unread messages across every conversation the chat manager holds, not just one
        // chat.
        return EMClient.getInstance().chatManager().getUnreadMessageCount();
    }

    /** The list preview of a text with smiley codes ([ee_1] ...): each code becomes [表情]. */
    public String checkSmile(String content) {
        // Because \\d+ matches any number, [ee_1] and [ee_25] each become one [表情]; text without
        // codes comes back unchanged, and null becomes "".
        return content == null ? "" : content.replaceAll("\\[ee_\\d+\\]", "[表情]");
    }

    public boolean isHuanxinLogin() {
        return EMClient.getInstance().isConnected();
    }

    /** Signed in to the chat service with a live connection. */
    public boolean checkLogin() {
        // A remembered user without a live connection counts as not logged in.
        return EMClient.getInstance().getCurrentUser() != null && isHuanxinLogin();
    }

    /**
     * A PNG avatar of the name's letters (a Chinese name's last two characters, else its first two
     * letters in capitals) in white on a colour picked by the name.
     */
    public File generateAvatar(Context context, String name) {
        String letters = name.trim();
        // Only names longer than two characters are cut: a three-character Chinese name keeps its
        // last two characters, and "abcd" keeps "ab", which becomes "AB" below; a single Chinese
        // character anywhere in the name selects the last-two rule.
        if (letters.length() > 2) {
            letters = letters.matches(".*[\\u4e00-\\u9fa5].*") ? letters.substring(letters.length() - 2) : letters.substring(0, 2);
        }
        letters = letters.toUpperCase();
        int[] colors = {0xFF4A90E2, 0xFF3BAA6E, 0xFFE8922C, 0xFFD0524E, 0xFF8663C2, 0xFF2FA7A2};
        int size = 120;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Masking the sign bit keeps the hash non-negative before the modulo, so a given name
        // always gets the same one of the six colours.
        canvas.drawColor(colors[(name.hashCode() & 0x7fffffff) % colors.length]);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // Two letters are drawn at 40 px and a single one at 56 px, on the 120 px square.
        paint.setTextSize(letters.length() > 1 ? 40 : 56);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Moving the baseline by half of ascent plus descent centres the glyphs vertically on the
        // middle line instead of sitting them on it.
        canvas.drawText(letters, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2, paint);
        File dir = new File(context.getCacheDir(), "avatar");
        dir.mkdirs();
        // The file is named by the hash in hex, so the same name overwrites the same file and
        // names with equal hashes share one file.
        File file = new File(dir, Integer.toHexString(name.hashCode()) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file;
    }

    /** The initial letter: a Chinese character's pinyin initial, a Latin letter in capitals, else "#". */
    public String getSpells(String characters) {
        if (TextUtils.isEmpty(characters)) return "#";
        char c = characters.charAt(0);
        // pinyin4j returns null for characters with no Chinese reading, such as Latin letters and
        // digits, and a character with several readings uses its first one.
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
        if (pinyin != null && pinyin.length > 0) return pinyin[0].substring(0, 1).toUpperCase();
        // Only ASCII letters pass this check, so digits, symbols and other scripts give "#".
        if (c < 128 && Character.isLetter(c)) return String.valueOf(Character.toUpperCase(c));
        return "#";
    }

    /** The notification sound for a new message, unless the web layer's storage (prefsName) has messageSound "false". */
    public void messagePromptingSound(Context context, String prefsName) {
        // A missing preference counts as "true", so the sound plays unless it has been set to
        // "false".
        String sound = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("messageSound", "true");
        if ("false".equals(sound)) return;
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // getRingtone can return null, and then no sound plays.
        if (ringtone != null) ringtone.play();
    }

    public void showProgress(final Context context) {
        main.post(new Runnable() {
            @Override
            public void run() {
                // Both posted tasks run in turn on the main thread, so two quick calls still show
                // only one dialog.
                if (progress != null && progress.isShowing()) return;
                // Indeterminate and not cancelable, so only dismissProgress closes it.
                progress = ProgressDialog.show(context, null, "加载中...", true, false);
            }
        });
    }

    public void dismissProgress() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing()) progress.dismiss();
                // Cleared even when it was not showing, so the next showProgress makes a fresh
                // dialog.
                progress = null;
            }
        });
    }

    /** The login-state alert (not cancelable) on the activity on top, else on context; its button calls listener. */
    public void showLoginState(Context context, String msg, DialogInterface.OnClickListener listener) {
        // Any earlier alert is closed first, so at most one alert shows at a time.
        dismissDialog();
        // dialogContext takes precedence over the passed context, so the alert appears on the
        // activity currently on top.
        loginStateDialog = new AlertDialog.Builder(dialogContext != null ? dialogContext : context)
                .setTitle("提示")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("确定", listener)
                .show();
    }

    /**
     * The getter returns this same map, so callers read and change it in place.
     */
    private final Map<String, ArrayList<GroupMemberBean>> groupMemberMap = new HashMap<>();

    /** The members last loaded for each group, by group id. */
    public Map<String, ArrayList<GroupMemberBean>> getGroupMemberMap() {
        return groupMemberMap;
    }

    public void dismissDialog() {
        if (loginStateDialog != null && loginStateDialog.isShowing()) loginStateDialog.dismiss();
        loginStateDialog = null;
    }

    private String chatId;

    /** The signed-in user's own chat id (given at login). */
    public String getChatId() {
        return chatId;
    }

    public void setChatId(String chatId) {
        this.chatId = chatId;
    }

    /** Whether a screen of that class is open in the app. */
    public boolean isClsRunning(String className, Context context) {
        return MyLifecycleHandler.isOpen(className);
    }

    /** A call's record in the conversation with the caller: a NOTIFY_FLAG notice from the bean's from side to its to side. */
    public void saveCallRecord(Context context, String text, ChatParamBean bean) {
        // For a call record the bean's from side is the sender and its to side the receiver, and
        // the notice is typed 1, a single chat.
        EMMessage message = notice("NOTIFY_FLAG", text, bean.getFrom_user_id(), bean.getTo_user_id(), 1, bean);
        // Chat ids follow the same direction, the bean's chatId as sender and this user's as
        // receiver, which is the reverse of sendCMDTextMessage.
        message.setAttribute("from_chatId", bean.getChatId());
        message.setAttribute("to_chatId", chatId);
        // Saved only on this device; nothing is sent to the other side.
        EMClient.getInstance().chatManager().saveMessage(message);
        refreshChats();
    }

    /** A command (its action also under "key") to the conversation's other side. */
    public void sendCMDMessage(String action, String conversationId) {
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CMD);
        message.addBody(new EMCmdMessageBody(action));
        // The action goes both in the CMD body and in the key attribute, so a receiver can read it
        // from either.
        message.setAttribute("key", action);
        message.setTo(conversationId);
        EMClient.getInstance().chatManager().sendMessage(message);
    }

    /**
     * A notice (flag as its body, text as cmd_text) from one user to another or to a group (type 2), with the
     * bean's people; sent when send, else kept on the device only; refresh tells the chat list and the web layer.
     */
    public void sendCMDTextMessage(Context context, String flag, String text, String to, String from, int type, boolean send, ChatParamBean bean, boolean refresh) {
        // The parameters here run to then from, but notice takes from then to, so keep the order
        // when changing calls.
        EMMessage message = notice(flag, text, from, to, type, bean);
        // This user's chatId is the sender and the bean's chatId the receiver.
        message.setAttribute("from_chatId", chatId);
        message.setAttribute("to_chatId", bean.getChatId());
        // When send is true the notice goes out through the chat service; when false it is only
        // stored on this device, already marked SUCCESS by notice.
        if (send) {
            EMClient.getInstance().chatManager().sendMessage(message);
        } else {
            EMClient.getInstance().chatManager().saveMessage(message);
        }
        if (refresh) refreshChats();
    }

    /** A push notice (title, content, badge, custom fields) to the user with that chat id, through the IM server. */
    public void sendPush(Context context, String chatId, EaseChatFragment.PushMessage pushMessage) {
        Map<String, Object> params = new HashMap<String, Object>();
        // userIds is a one-element JSON array holding the target's chat id, and customs becomes a
        // JSON object built from the push's map.
        params.put("userIds", new JSONArray().put(chatId));
        params.put("title", pushMessage.getTitle());
        params.put("content", pushMessage.getContent());
        params.put("badgeNumber", pushMessage.getBadgeNumber());
        params.put("customs", new JSONObject(pushMessage.getCustoms()));
        MyAsyncHttp.post(context, Constant.BASEURL + Constant.SINGLEAPPPUSH, params, 101, new JsonCallback() {
            // Only a failure is acted on, by logging it; success, start and end do nothing.
            public void onError(Exception e, int id) {
                LogToFile.e("---", "push failed: " + e);
            }

            public void onResponse(String response, int id) {
            }

            public void onBefore(int id) {
            }

            public void onAfter(int id) {
            }
        });
    }

    private EMMessage notice(String flag, String text, String from, String to, int type, ChatParamBean bean) {
        // Every notice is a CMD message whose text body is the flag, so readers tell notices apart
        // by flag while the display text sits in cmd_text.
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.CMD);
        message.setFrom(from);
        message.setTo(to);
        message.addBody(new EMTextMessageBody(flag));
        // Any type other than 2 stays a single chat, and saveCallRecord passes 1.
        if (type == 2) message.setChatType(EMMessage.ChatType.GroupChat);
        // Marked SUCCESS before it is saved or sent, so a notice kept only on this device is
        // stored as a finished message.
        message.setStatus(EMMessage.Status.SUCCESS);
        // Bean values go in unchanged, with no null-to-"" step like the one in
        // ChatActivity.attribute.
        message.setAttribute("from_user_id", bean.getFrom_user_id());
        message.setAttribute("from_username", bean.getFrom_username());
        message.setAttribute("from_headportrait", bean.getFrom_headportrait());
        message.setAttribute("to_user_id", bean.getTo_user_id());
        message.setAttribute("to_username", bean.getTo_username());
        message.setAttribute("to_headportrait", bean.getTo_headportrait());
        message.setAttribute("cmd_text", text);
        return message;
    }

    private void refreshChats() {
        // Posts the same "refresh" event that ChatActivity reloads its list on.
        EventBus.getDefault().post(new EventBusReAdd("refresh", null, null));
        // Passing an empty list still triggers the plugin's message callback, so the web layer
        // hears about the change; this is skipped while no plugin exists.
        if (HuanXinPlugin.get() != null) HuanXinPlugin.get().onMessageReceived(new ArrayList<EMMessage>());
    }
}
