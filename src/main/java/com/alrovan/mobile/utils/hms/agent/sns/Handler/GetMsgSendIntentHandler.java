package com.alrovan.mobile.utils.hms.agent.sns.Handler;

import android.content.Intent;

/**
 * 分享获取UI界面handler
 */
public interface GetMsgSendIntentHandler {
    /**
     * 异步回调返回分享页面Intent
     *
     * @param rtnCode 执行结果
     * @param rtnIntent 返回分享Intent
     */
    void onResult(int rtnCode, Intent rtnIntent);
}
