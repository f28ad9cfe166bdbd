// Stand-in for the X5 browser SDK's QbSdk (com.tencent.smtt.sdk): a plain kernel whose install state lives in
// the app's preferences. initX5Environment installs it in the background (a download needs a network, Wi-Fi
// unless setDownloadWithoutWifi(true)), reporting the TbsListener's callbacks and onViewInitFinished.
package com.tencent.smtt.sdk;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

public class QbSdk {

    public interface PreInitCallback {
        void onCoreInitFinished();

        void onViewInitFinished(boolean x5Loaded);
    }

    private static final String PREFS = "tbs_kernel";
    private static boolean downloadWithoutWifi;
    private static TbsListener listener;

    public static void setDownloadWithoutWifi(boolean allowed) {
        downloadWithoutWifi = allowed;
    }

    public static void setTbsListener(TbsListener tbsListener) {
        listener = tbsListener;
    }

    /**
     * The kernel counts as loadable only when this preference flag is set; no kernel files are
     * looked for.
     */
    public static boolean canLoadX5(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("installed", false);
    }

    public static void reset(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().commit();
    }

    public static void initX5Environment(Context context, final PreInitCallback callback) {
        final Context app = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            if (!canLoadX5(app) && canDownload(app)) install(app, main);
            final boolean loaded = canLoadX5(app);
            main.post(() -> {
                callback.onCoreInitFinished();
                callback.onViewInitFinished(loaded);
            });
        }).start();
    }

    private static boolean canDownload(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected()
                && (downloadWithoutWifi || network.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Nothing is downloaded: progress is posted in fixed steps of 20 percent, 200 ms apart, and
     * the kernel counts as installed once the preference flag is written, where the real SDK
     * fetches and installs kernel files.
     */
    private static void install(Context context, Handler main) {
        for (int percent = 0; percent <= 100; percent += 20) {
            final int p = percent;
            main.post(() -> { if (listener != null) listener.onDownloadProgress(p); });
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                return;
            }
        }
        main.post(() -> { if (listener != null) listener.onDownloadFinish(100); });
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("installed", true).commit();
        main.post(() -> { if (listener != null) listener.onInstallFinish(200); });
    }
}
