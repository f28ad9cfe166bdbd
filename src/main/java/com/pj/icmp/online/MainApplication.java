/*
 * Application onCreate runs once per process before any activity starts, so the log file is ready
 * and the lifecycle callbacks also see the first activity.
 */
package com.pj.icmp.online;

import android.app.Application;

import com.alrovan.icmp.demo.huanxinutil.LogToFile;
import com.alrovan.icmp.demo.huanxinutil.MyLifecycleHandler;

/** The app: starts the IM log file and the activity lifecycle tracking. */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LogToFile.init(this);
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
    }
}
