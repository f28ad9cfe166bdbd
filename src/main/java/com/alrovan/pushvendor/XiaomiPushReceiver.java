/*
 * Handles callbacks from the Xiaomi push SDK. Pass-through messages go through the same
 * system-command check as on Huawei before reaching MyPushUtils.pushMsg. A clicked notification
 * whose push_type is "chat" relaunches the app with a ChatActivity intent encoded as a URI extra.
 * Any other click goes to MyPushUtils.onOpenNotification. A successful "register" result binds the
 * token under PushMode.xiaomi. ChatParamBean carries the two chat participants and the chat id
 * between the parsed payload and the intent extra.
 */
package com.alrovan.pushvendor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.alrovan.mobile.basepush.PushMode;
import com.alrovan.mobile.utils.MyPushUtils;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.io.Serializable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XiaomiPushReceiver extends PushMessageReceiver {

	@Override
	public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
		Log.v("properpush_xiaomi", "onReceivePassThroughMessage is called. " + message.toString());
		// 透传消息到达
		String content = message.getContent();
		if (MyPushUtils.MyStringUtils.isNotEmpty(content)) {
			try {
				JSONObject json = new JSONObject(content);
				// 是否是系统指令推送 (系统指令推送可以拦截掉，不显示推送消息给用户)
				boolean isSysStatus = MyPushUtils.handleSysCmdPush(context, json);
				// The listener gets the message when it is not a system command, or when push_type
				// is "chat". A handled system command without push_type throws in json.get and is
				// silently dropped.
				if (!isSysStatus||"chat".equals(json.get("push_type"))) {
					Log.d("properpush_xiaomi", "MyPushUtils.handleSysCmdPush return false!");
					if (MyPushUtils.pushMsg != null) {
						MyPushUtils.pushMsg.onNewMsg(json);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onNotificationMessageClicked(Context context, MiPushMessage message) {
		Log.v("properpush_xiaomi", "onNotificationMessageClicked is called. " + message.toString());
		String title = message.getTitle();
		String content = message.getContent();
		// Null or empty content makes a click a no-op.
		if (content != null && !"".equals(content)) {
			Log.d("properpush_xiaomi", content);
			JSONArray dataJsonArr = new JSONArray();
			try {
				dataJsonArr.put(new JSONObject(message.getContent()));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			try {
				JSONObject json = new JSONObject(content);
				// A missing push_type throws and falls through to onOpenNotification. So does a
				// JSONException from toChat, for example a missing key inside "bean".
				if ("chat".equals(json.getString("push_type"))) {

					toChat(context, json);
					// Returning here keeps a chat click from also reaching onOpenNotification.
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 点击通知栏后的拓展功能
			MyPushUtils.onOpenNotification(context, content);
		}
	}

	@Override
	public void onNotificationMessageArrived(Context context, MiPushMessage message) {
		Log.v("properpush_xiaomi", "onNotificationMessageArrived is called. " + message.toString());
	}

	@Override
	public void onCommandResult(Context context, MiPushCommandMessage message) {
		Log.v("properpush_xiaomi", "onCommandResult is called. " + message.toString());
	}

	@Override
	public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
		Log.v("properpush_xiaomi", "onReceiveRegisterResult is called. " + message.toString());
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		// The token is the first command argument, or null when there are none.
		String token = (arguments != null && arguments.size() > 0) ? arguments.get(0) : null;
		if ("register".equals(command)) {
			// A token is bound only for a "register" command whose result code is zero.
			if (message.getResultCode() == 0L) {
				MyPushUtils.getProperPushSdk(context).bindDevicePushToken(context, PushMode.xiaomi, token);
			}
		}
	}

	/**
	 * 启动应用，并把打开聊天界面的 Intent 以 uri 形式传给启动页
	 */
	private void toChat(Context context, JSONObject json) throws JSONException {
		// This intent is never started directly. It is serialized into the launcher intent's "uri"
		// extra below.
		Intent mimiIntent = new Intent();
		mimiIntent.setClassName(context, "com.alrovan.icmp.demo.activity.ChatActivity");
		mimiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// "bean" is a JSON string nested inside the payload, so it is parsed a second time. Any
		// missing key throws JSONException to the caller.
		String bean = json.getString("bean");
		JSONObject beanJson = new JSONObject(bean);
		ChatParamBean chatParamBean = new ChatParamBean();
		chatParamBean.setChatId(beanJson.getString("chatId"));
		chatParamBean.setFrom_headportrait(beanJson.getString("from_headportrait"));
		chatParamBean.setFrom_user_id(beanJson.getString("from_user_id"));
		chatParamBean.setFrom_username(beanJson.getString("from_username"));

		chatParamBean.setTo_headportrait(beanJson.getString("to_headportrait"));
		chatParamBean.setTo_user_id(beanJson.getString("to_user_id"));
		chatParamBean.setTo_username(beanJson.getString("to_username"));

		String currentUserId = chatParamBean.getFrom_user_id();
		String currentUserName = chatParamBean.getFrom_username();
		String currentUserHeadImg = chatParamBean.getFrom_headportrait();
		String toUserId = chatParamBean.getTo_user_id();
		String toUserName = chatParamBean.getTo_username();
		String toHeadImg = chatParamBean.getTo_headportrait();
		String objId = chatParamBean.getChatId();
		// getString throws if chatType is absent. Any present value other than "singleChat" is
		// sent as group type 2.
		String chatType = json.getString("chatType");
		// 聊天类型：1 单聊，2 群聊
		if ("singleChat".equals(chatType)) {
			mimiIntent.putExtra("type", 1);
		} else {
			mimiIntent.putExtra("type", 2);
		}

		if ("singleChat".equals(chatType)) {
			// For a single chat the sides are swapped: a payload from A to B yields an extra whose
			// from side is B and whose to side is A.
			ChatParamBean bean1 = new ChatParamBean(toUserId, toUserName, toHeadImg,
					currentUserId, currentUserName, currentUserHeadImg, objId);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("chatId", bean1.getChatId());
			jsonObject.put("from_user_id", bean1.getFrom_user_id());
			jsonObject.put("from_username", bean1.getFrom_username());
			jsonObject.put("from_headportrait", bean1.getFrom_headportrait());
			jsonObject.put("to_user_id", bean1.getTo_user_id());
			jsonObject.put("to_username", bean1.getTo_username());
			jsonObject.put("to_headportrait", bean1.getTo_headportrait());
			mimiIntent.putExtra("bean", jsonObject.toString());
		} else {
			// For a group chat the from side comes from the "COMMON_SP_KEY" preferences, with
			// empty strings when unset. The to side and chatId come from the payload.
			SharedPreferences spf = context.getSharedPreferences("COMMON_SP_KEY", Context.MODE_PRIVATE);
			String fromUserId = spf.getString("from_user_id", "");
			String fromUsername = spf.getString("from_username", "");
			String fromHeadportrait = spf.getString("from_headportrait", "");
			ChatParamBean bean1 = new ChatParamBean(fromUserId, fromUsername, fromHeadportrait,
					toUserId, toUserName, toHeadImg, objId);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("chatId", bean1.getChatId());
			jsonObject.put("from_user_id", bean1.getFrom_user_id());
			jsonObject.put("from_username", bean1.getFrom_username());
			jsonObject.put("from_headportrait", bean1.getFrom_headportrait());
			jsonObject.put("to_user_id", bean1.getTo_user_id());
			jsonObject.put("to_username", bean1.getTo_username());
			jsonObject.put("to_headportrait", bean1.getTo_headportrait());
			mimiIntent.putExtra("bean", jsonObject.toString());
		}
		// The launcher intent carries the chat intent as a URI string. FLAG_ACTIVITY_NEW_TASK is
		// needed to start an activity from a receiver context.
		Intent startAppIntent = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		startAppIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		startAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startAppIntent.putExtra("uri", mimiIntent.toUri(Intent.URI_INTENT_SCHEME));
		context.startActivity(startAppIntent);
	}

	/**
	 * A non-static inner class with seven string fields holding both chat participants and the
	 * chat id.
	 */
	class ChatParamBean implements Serializable {
		String from_user_id;
		String from_username;
		String from_headportrait;
		String to_user_id;
		String to_username;
		String to_headportrait;
		String chatId;

		public ChatParamBean() {
		}

		/**
		 * Arguments run in the order from id, name and head portrait, then to id, name and head
		 * portrait, then chatId. toChat relies on this order when it swaps the sides.
		 */
		public ChatParamBean(String from_user_id, String from_username,
				String from_headportrait, String to_user_id, String to_username,
				String to_headportrait, String chatId) {
			this.from_user_id = from_user_id;
			this.from_username = from_username;
			this.from_headportrait = from_headportrait;
			this.to_user_id = to_user_id;
			this.to_username = to_username;
			this.to_headportrait = to_headportrait;
			this.chatId = chatId;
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

		public String getTo_user_id() {
			return to_user_id;
		}

		public void setTo_user_id(String to_user_id) {
			this.to_user_id = to_user_id;
		}

		public String getTo_username() {
			return to_username;
		}

		public void setTo_username(String to_username) {
			this.to_username = to_username;
		}

		public String getTo_headportrait() {
			return to_headportrait;
		}

		public void setTo_headportrait(String to_headportrait) {
			this.to_headportrait = to_headportrait;
		}

		public String getChatId() {
			return chatId;
		}

		public void setChatId(String chatId) {
			this.chatId = chatId;
		}
	}

}
