/*
 * Callback contract for being told which Activity has just paused.
 */
package com.alrovan.mobile.utils.hms.agent.common;

import android.app.Activity;

public interface IActivityPauseCallback {
    void onActivityPause(Activity activity);
}
