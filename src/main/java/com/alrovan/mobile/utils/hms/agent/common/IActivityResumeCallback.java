/*
 * Callback contract for being told which Activity has just resumed.
 */
package com.alrovan.mobile.utils.hms.agent.common;

import android.app.Activity;

public interface IActivityResumeCallback {
    void onActivityResume(Activity activity);
}
