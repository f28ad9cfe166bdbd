/*
 * Registered as the app's activity lifecycle callback, it keeps static state that other code can
 * query without holding a reference to the handler. The start/stop and resume/pause callbacks bump
 * paired counters, and the static checks compare them: the app counts as visible while more
 * activities have started than stopped, and in the foreground while more have resumed than paused.
 * Created activities join a shared list and destroyed ones leave it, so isOpen can answer by class
 * name. Creation, save-state and destruction are also written through LogToFile.
 */
package com.alrovan.icmp.demo.huanxinutil;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {

    // Counters compared against each other to tell whether the app is visible / in foreground.
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;

    // The screens open now (created, not finished), for HuanxinUtil.isClsRunning; one handler per app start
    private static final List<Activity> open = new CopyOnWriteArrayList<Activity>();

    /**
     * The list is static and outlives any one handler, so building a second handler drops every
     * activity the first one recorded.
     */
    public MyLifecycleHandler() {
        open.clear();
    }

    /**
     * getClass().getName() is the package-qualified name, so callers must pass that and not the
     * simple name; an activity that is finishing but not yet destroyed is still listed yet counts
     * as not open, and an empty list gives false.
     */
    public static boolean isOpen(String className) {
        for (Activity a : open) {
            if (a.getClass().getName().equals(className) && !a.isFinishing()) return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		Log.e("---","onActivityCreated");
		// The copy-on-write list lets isOpen iterate a snapshot while callbacks add or remove,
		// without a ConcurrentModificationException.
		open.add(activity);
		LogToFile.e("---", "onActivityCreated:" + activity.toString());
    }

    @Override
    public void onActivityResumed(Activity activity) {
		Log.e("---","onActivityResumed");
        ++resumed;
		LogToFile.e("---", "onActivityResumed:" + activity.toString());
    }

    @Override
    public void onActivityPaused(Activity activity) {
		Log.e("---","onActivityPaused");
        ++paused;
			Log.w("test", "application is in foreground: " + (resumed > paused));
    }

    @Override
    public void onActivityStopped(Activity activity) {
		Log.e("---","onActivityStopped");
        ++stopped;
        Log.w("test", "application is visible: " + (started > stopped));
    }

    @Override
    public void onActivityStarted(Activity activity) {
		Log.e("---","onActivityStarted");
        ++started;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		Log.e("---","onActivitySaveInstanceState");
		LogToFile.e("---", "onActivitySaveInstanceState:" + activity.toString());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
		Log.e("---","onActivityDestroyed");
		open.remove(activity);
		LogToFile.e("---", "onActivityDestroyed:" + activity.toString());
    }

    // Static checks whether the application is visible / in the foreground.
    public static boolean isApplicationVisible() {
        // Only the gap between the counters matters: for example, 2 started and 1 stopped gives 2
        // > 1, so the app is visible.
        return started > stopped;
    }

    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }

}
