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
import com.hyphenate.chat.EMClient;

import net.sourceforge.pinyin4j.PinyinHelper;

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
    private static final HuanxinUtil instance = new HuanxinUtil();

    /** The activity on top (set by BaseActivity), where the login-state alert shows. */
    public Context dialogContext;

    private String from_user_id;
    private String from_username;
    private String from_headportrait;
    private String notDisturbIds = "[]";
    private ProgressDialog progress;
    private AlertDialog loginStateDialog;
    private final Handler main = new Handler(Looper.getMainLooper());

    public static HuanxinUtil get() {
        return instance;
    }

    /** The key's value as text, "" when the object or the key is missing. */
    public String getJSON(JSONObject json, String key) throws JSONException {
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

    private int resource(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** All unread chat messages (the app's badge). */
    public int getMessageCount(Context context) {
        return EMClient.getInstance().chatManager().getUnreadMessageCount();
    }

    /** The list preview of a text with smiley codes ([ee_1] ...): each code becomes [表情]. */
    public String checkSmile(String content) {
        return content == null ? "" : content.replaceAll("\\[ee_\\d+\\]", "[表情]");
    }

    public boolean isHuanxinLogin() {
        return EMClient.getInstance().isConnected();
    }

    /** Signed in to the chat service with a live connection. */
    public boolean checkLogin() {
        return EMClient.getInstance().getCurrentUser() != null && isHuanxinLogin();
    }

    /**
     * A PNG avatar of the name's letters (a Chinese name's last two characters, else its first two
     * letters in capitals) in white on a colour picked by the name.
     */
    public File generateAvatar(Context context, String name) {
        String letters = name.trim();
        if (letters.length() > 2) {
            letters = letters.matches(".*[\\u4e00-\\u9fa5].*") ? letters.substring(letters.length() - 2) : letters.substring(0, 2);
        }
        letters = letters.toUpperCase();
        int[] colors = {0xFF4A90E2, 0xFF3BAA6E, 0xFFE8922C, 0xFFD0524E, 0xFF8663C2, 0xFF2FA7A2};
        int size = 120;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(colors[(name.hashCode() & 0x7fffffff) % colors.length]);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        paint.setTextSize(letters.length() > 1 ? 40 : 56);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fm = paint.getFontMetrics();
        canvas.drawText(letters, size / 2f, size / 2f - (fm.ascent + fm.descent) / 2, paint);
        File dir = new File(context.getCacheDir(), "avatar");
        dir.mkdirs();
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
        String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
        if (pinyin != null && pinyin.length > 0) return pinyin[0].substring(0, 1).toUpperCase();
        if (c < 128 && Character.isLetter(c)) return String.valueOf(Character.toUpperCase(c));
        return "#";
    }

    /** The notification sound for a new message, unless the web layer's storage (prefsName) has messageSound "false". */
    public void messagePromptingSound(Context context, String prefsName) {
        String sound = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString("messageSound", "true");
        if ("false".equals(sound)) return;
        Ringtone ringtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        if (ringtone != null) ringtone.play();
    }

    public void showProgress(final Context context) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing()) return;
                progress = ProgressDialog.show(context, null, "加载中...", true, false);
            }
        });
    }

    public void dismissProgress() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (progress != null && progress.isShowing()) progress.dismiss();
                progress = null;
            }
        });
    }

    /** The login-state alert (not cancelable) on the activity on top, else on context; its button calls listener. */
    public void showLoginState(Context context, String msg, DialogInterface.OnClickListener listener) {
        dismissDialog();
        loginStateDialog = new AlertDialog.Builder(dialogContext != null ? dialogContext : context)
                .setTitle("提示")
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("确定", listener)
                .show();
    }

    // ---- chat screens ----

    private final Map<String, ArrayList<GroupMemberBean>> groupMemberMap = new HashMap<>();

    /** The members last loaded for each group, by group id. */
    public Map<String, ArrayList<GroupMemberBean>> getGroupMemberMap() {
        return groupMemberMap;
    }

    public void dismissDialog() {
        if (loginStateDialog != null && loginStateDialog.isShowing()) loginStateDialog.dismiss();
        loginStateDialog = null;
    }
}
