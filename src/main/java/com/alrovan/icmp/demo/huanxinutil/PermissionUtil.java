/*
 * Opens a settings screen where the user can let the app start or run in the background.
 * makerSettings picks a screen from the manufacturer and the type, and
 * selfStartManagerSettingIntent starts it only if this phone has it. Otherwise it falls back to
 * the system details page for this app.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

/** The phone maker's auto-start (1) and background-run (2) settings screens, else the app's details settings. */
public class PermissionUtil {

    public static String getBrand() {
        return Build.MANUFACTURER;
    }

    public static void selfStartManagerSettingIntent(Activity activity, int type) {
        // The component is only chosen from the maker name, so it is started only if
        // resolveActivity finds it; an unknown maker, or a phone without that screen, lands on the
        // details page instead.
        ComponentName component = makerSettings(getBrand(), type);
        if (component != null) {
            Intent intent = new Intent().setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The app's own package goes under both extra keys, because the chosen screen is about
            // this app.
            intent.putExtra("package_name", activity.getPackageName());
            intent.putExtra("packageName", activity.getPackageName());
            if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                activity.startActivity(intent);
                return;
            }
        }
        Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(details);
    }

    /**
     * For the first two makers, type 1 picks the auto-start screen and any other value picks the
     * background screen. The third maker has one screen for every type, and any other maker gets
     * null.
     */
    private static ComponentName makerSettings(String brand, int type) {
        if (Constant.XIAOMI.equalsIgnoreCase(brand)) {
            return type == 1 ? new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
                    : new ComponentName("com.miui.powerkeeper", "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
        }
        if (Constant.HUAWEI.equalsIgnoreCase(brand)) {
            return type == 1 ? new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")
                    : new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity");
        }
        if (Constant.MEIZU.equalsIgnoreCase(brand)) {
            return new ComponentName("com.meizu.safe", "com.meizu.safe.permission.SmartBGActivity");
        }
        return null;
    }
}
