/*
 * Receives, asynchronously, a result code together with an Intent for the caller to start.
 */
package com.alrovan.mobile.utils.hms.agent.sns.Handler;

import android.content.Intent;

public interface GetUiIntentHandler {
    /**
     * 异步回调返回分享UI界面Intent
     *
     * @param rtnCode 执行结果
     * @param rtnIntent 分享UI Intent,需要使用startActivityForResult启动
     */
    void onResult(int rtnCode, Intent rtnIntent);
}
