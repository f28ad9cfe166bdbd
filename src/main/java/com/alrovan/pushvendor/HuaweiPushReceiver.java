/*
 * Handles callbacks from the Huawei push SDK. A new token goes to the push SDK's
 * bindDevicePushToken under PushMode.huawei. Pass-through payloads are parsed as JSON, checked by
 * MyPushUtils.handleSysCmdPush, and handed to the static MyPushUtils.pushMsg listener. A
 * notification open or button click cancels the shown notification, merges the JSON array in the
 * "pushMsg" extra into one object, and passes it to MyPushUtils.onOpenNotification.
 */
package com.alrovan.pushvendor;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.support.api.push.PushReceiver;
import com.alrovan.mobile.basepush.PushMode;
import com.alrovan.mobile.utils.MyPushUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class HuaweiPushReceiver extends PushReceiver {

	@Override
	public void onToken(Context context, String token, Bundle extras) {
		// belongId is only logged; just the token is bound.
		String belongId = extras.getString("belongId");
		String content = "【华为推送】获取token和belongId成功，token = " + token + ",belongId = " + belongId;
		Log.d("properpush_huawei", content);
		// 将token上传给server
		MyPushUtils.getProperPushSdk(context).bindDevicePushToken(context, PushMode.huawei, token);
	}

	@Override
	public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
		try {
			// Bytes are decoded as UTF-8; content that is not a JSON object throws on the next
			// line, is caught below and nothing is delivered.
			String content = new String(msg, "UTF-8");
			Log.d("properpush_huawei", content);
			JSONObject jsonMsg = new JSONObject(content);
			// 透传消息到达
			if (MyPushUtils.MyStringUtils.isNotEmpty(content)) {
				try {
					JSONObject json = new JSONObject(content);
					// 是否是系统指令推送 (系统指令推送可以拦截掉，不显示推送消息给用户)
					boolean isSysStatus = MyPushUtils.handleSysCmdPush(context, json);
					// A message reaches the listener if it is not a system command, or if it is
					// one with push_type "chat". json.get runs only when isSysStatus is true, so a
					// handled system command without push_type throws, is caught below and is
					// dropped.
					if (!isSysStatus||"chat".equals(json.get("push_type"))) {
						Log.d("properpush_huawei", "MyPushUtils.handleSysCmdPush return false!");
						// The listener is optional; with none registered the message is dropped
						// after the system-command check.
						if (MyPushUtils.pushMsg != null) {
							MyPushUtils.pushMsg.onNewMsg(jsonMsg);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Returns false on every path, including after a caught exception.
		return false;
	}

	@Override
	public void onEvent(Context context, Event event, Bundle extras) {
		Log.e("---", event.toString());
		if (Event.NOTIFICATION_OPENED.equals(event) || Event.NOTIFICATION_CLICK_BTN.equals(event)) {
			// The id defaults to 0 when the extra is absent, so only a real id cancels a
			// notification.
			int notifyId = extras.getInt("pushNotifyId", 0);
			if (0 != notifyId) {
				NotificationManager manager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel(notifyId);
			}
			try {
				String pushMsg = extras.getString("pushMsg");
				if (pushMsg != null && !"".equals(pushMsg)) {
					// json 数组
					JSONArray dataJsonArr = new JSONArray(pushMsg);
					// 一个json对象
					JSONObject merged = new JSONObject();
					JSONObject jsonObj = null;
					// json 对象的key值
					Iterator<String> it = null;
					String key = "";
					// Keys from all array elements are flattened into one object, and later
					// elements overwrite earlier ones: [{"a":1},{"a":2,"b":3}] becomes
					// {"a":2,"b":3}. An element that is not an object throws, and
					// onOpenNotification is skipped.
					for (int i = 0; i < dataJsonArr.length(); i++) {
						jsonObj = dataJsonArr.getJSONObject(i);
						it = jsonObj.keys();
						while (it.hasNext()) {
							key = it.next();
							merged.put(key, jsonObj.get(key));
						}
					}
					String content = merged.toString();
					Log.d("properpush_huawei", content);
					// 点击通知栏后的拓展功能
					MyPushUtils.onOpenNotification(context, content);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			Log.d("properpush_huawei", "【华为推送】收到通知附加消息： " + extras.getString("pushMsg"));
		}
		// The superclass still gets every event, after the click handling above.
		super.onEvent(context, event, extras);
	}

	@Override
	public void onPushState(Context context, boolean pushState) {
		try {
			String content = "---------The current push status： " + (pushState ? "Connected" : "Disconnected");
			Log.e("properpush_huawei", content);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
