/*
 * Pushes an unread count to the launcher icon in two ways at once: through the notification's
 * number field and through a broadcast that names this package and its launcher activity.
 */
package com.alrovan.common.utils.ui.badge;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;

/**
 * The count on the app's launcher icon.
 */
public class BadgeUtil {

    /** The broadcast launchers that show a count on an app's icon listen for. */
    public static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

    /**
     * Sets the badge to count: the notification about to be posted (may be null) carries the count,
     * and the launcher is told the count for the app's launcher activity.
     */
    public static void sendBadgeNotification(Notification notification, Context context, int count) {
        if (notification != null) notification.number = count;
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Intent badge = new Intent(ACTION_BADGE_COUNT_UPDATE);
        badge.putExtra("badge_count", count);
        badge.putExtra("badge_count_package_name", context.getPackageName());
        // This needs the package to have a launch intent, because that intent's component supplies
        // the class name the broadcast carries.
        badge.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(badge);
    }
}
