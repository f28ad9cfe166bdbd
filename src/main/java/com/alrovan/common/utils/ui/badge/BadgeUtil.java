package com.alrovan.common.utils.ui.badge;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * The launcher's badge count: the count goes on the notification when there is one, and to the launcher
 * through the badge-count broadcast that launchers supporting badges listen for.
 */
public class BadgeUtil {

    public static void sendBadgeNotification(Notification notification, Context context, int count) {
        if (notification != null) notification.number = count;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", context.getPackageName());
        if (launch != null && launch.getComponent() != null) {
            intent.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        }
        context.sendBroadcast(intent);
    }
}
