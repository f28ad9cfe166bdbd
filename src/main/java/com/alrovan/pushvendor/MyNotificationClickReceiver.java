/*
 * Forwards the "customContent" string extra of a notification-click broadcast to
 * MyPushUtils.onOpenNotification, the same handler the vendor receivers call.
 */
package com.alrovan.pushvendor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alrovan.mobile.utils.MyPushUtils;

public class MyNotificationClickReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String customContent = intent.getStringExtra("customContent"); // 提取自定义内容
		Log.d("properpush_myclick", customContent);
		MyPushUtils.onOpenNotification(context, customContent);

	}
}
