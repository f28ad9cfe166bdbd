/*
 * Registers this device with a push server: the user id, extra user info and device push token are
 * kept in a shared-preferences file, and each bind call saves its new value on a background thread
 * and then posts all stored values, with the device id and hardware info, to the "startpush"
 * service at the configured push URL. The preferences handle is a static cache shared by all
 * instances, while the init params, which supply the URL and app id, belong to each instance.
 */
package com.alrovan.mobile.basepush;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.alrovan.mobile.basepush.utils.PushSdkUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProperPushSdk {

	private static final String STORE_FILE_NAME = "ppsf3_14159";
	private static final String STORE_KEY_USER_ID  = "userid";
	private static final String STORE_KEY_DEVICE_PUSH_TOKEN  = "device_push_token";
	private static final String STORE_KEY_USER_OTHER_INFO  = "user_other_info";
	/**
	 * Opened once by the first getStoreFile call and reused afterwards, whatever context later
	 * calls pass.
	 */
	private static SharedPreferences storeFile;

	ProperPushSdkInitParams params;

	public ProperPushSdkInitParams getParams() {
		return params;
	}

	public void setParams(ProperPushSdkInitParams params) {
		this.params = params;
	}

	public ProperPushSdk(ProperPushSdkInitParams params){
		super();
		this.params = params;
	}




	public static String getDeviceUniqueId(Context context){
		return PushSdkUtils.getDeviceId(context);
	}

	public static String getDeviceInfoJsonStr(){
		JSONObject ret= new JSONObject();
		try {
			ret.put("model", Build.MODEL);
			ret.put("manufacturer", Build.MANUFACTURER);
			ret.put("brand", Build.BRAND);
			ret.put("sdk_int", android.os.Build.VERSION.SDK_INT);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret.toString();
	}

	public static String getPushTokenStr(Context context){


		return getStoreFile(context).getString(STORE_KEY_DEVICE_PUSH_TOKEN, "");
	}

	public void bindUserId(final Context ctx, final PushMode pushMode, final String userid, final String userOtherInfo, final boolean unbindOtherDevice){
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences storeFile = getStoreFile(ctx);
				String devPushToken = storeFile.getString(STORE_KEY_DEVICE_PUSH_TOKEN, "");


				// The flag is sent as the text "true" or "false".
				String unbindOtherDeviceStr = unbindOtherDevice+"";
				// commit writes synchronously, so the saved values are in place before the request
				// below reads the store.
				storeFile.edit()
						.putString(STORE_KEY_USER_ID, userid)
						.putString(STORE_KEY_USER_OTHER_INFO, userOtherInfo)
						.commit();

				doRequestStartPush(ctx, pushMode, userid, userOtherInfo, devPushToken, unbindOtherDeviceStr);
			}
		}).start();
	}
	public void bindDevicePushToken(final Context ctx,final PushMode pushMode, final String devicePushToken){
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences storeFile = getStoreFile(ctx);
				String userid = storeFile.getString(STORE_KEY_USER_ID, "");
				String userOtherInfo = storeFile.getString(STORE_KEY_USER_OTHER_INFO, "");


				storeFile.edit()
						.putString(STORE_KEY_DEVICE_PUSH_TOKEN, devicePushToken)
						.commit();

				// Binding a new token always asks the server to unbind other devices.
				doRequestStartPush(ctx, pushMode, userid, userOtherInfo, devicePushToken, "true");
			}
		}).start();
	}
	public void reBindAllInfo(final Context ctx, final PushMode pushMode){
		new Thread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences storeFile = getStoreFile(ctx);
				String userid = storeFile.getString(STORE_KEY_USER_ID, "");
				String userOtherInfo = storeFile.getString(STORE_KEY_USER_OTHER_INFO, "");
				String devPushToken = storeFile.getString(STORE_KEY_DEVICE_PUSH_TOKEN, "");


				// Resends everything already stored; values never saved go out as empty strings.
				doRequestStartPush(ctx, pushMode, userid, userOtherInfo, devPushToken, "true");
			}
		}).start();
	}
	private void doRequestStartPush(
			Context context,
			PushMode pushMode,
			String userid,
			String userOtherInfo,
			String devicePushToken,
			String unbindOtherDevice){
		// Without params, or with a null or empty push URL, nothing is sent and only an error is
		// logged.
		if(params != null && params.getPushUrl() != null && params.getPushUrl().length() > 0){
			// LinkedHashMap keeps the fields in the order they are put.
			Map<String,String> ret = new LinkedHashMap<String, String>();




			ret.put("appkey", params.getAppid());
			ret.put("userid", userid);
			ret.put("deviceid", getDeviceUniqueId(context));
			// push_token is read from the store, not from the devicePushToken argument; in
			// bindDevicePushToken the token was just committed, so the two match.
			ret.put("push_token", getPushTokenStr(context));
			ret.put("device_type", "android");
			ret.put("push_mode", pushMode.toString());
			ret.put("device_other_info", getDeviceInfoJsonStr());
			ret.put("user_other_info", userOtherInfo);
			ret.put("unbind_other_device", unbindOtherDevice);

			Log.i("properpush", "doRequestStartPush:"+ PushSdkUtils.requestServiceServer(params.getPushUrl(), "startpush", ret, context));

		}else{
			Log.e("properpush", "doRequestStartPush:the pushUrl is empty!!");
		}
	}



	/**
	 * synchronized so that threads started by concurrent bind calls do not each open the
	 * preferences.
	 */
	private static synchronized SharedPreferences getStoreFile(Context context){
		if(storeFile == null){
			storeFile = context.getSharedPreferences(STORE_FILE_NAME, Context.MODE_PRIVATE|Context.MODE_MULTI_PROCESS);
		}
		return storeFile;
	}


	public AndroidPhoneType getAndroidPhoneType(){
		// The manufacturer is matched case-insensitively, so "xiaomi" or "huawei" in any case
		// qualify; all other makers map to other.
		if(android.os.Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")){
			return AndroidPhoneType.xiaomi;
		}else if(android.os.Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")){
			return AndroidPhoneType.huawei;
		}
		return AndroidPhoneType.other;
	}


}
