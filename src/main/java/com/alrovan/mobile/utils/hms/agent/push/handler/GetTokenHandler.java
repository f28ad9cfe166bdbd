package com.alrovan.mobile.utils.hms.agent.push.handler;

import com.huawei.hms.support.api.push.TokenResult;

/**
 * token返回结果
 */
public interface GetTokenHandler {
    /**
     * 接收异步get token返回结果
     *
     * @param rtnCode     异步返回结果
     * @param tokenResult 异步token对象
     */
    void onResult(int rtnCode, TokenResult tokenResult);
}
