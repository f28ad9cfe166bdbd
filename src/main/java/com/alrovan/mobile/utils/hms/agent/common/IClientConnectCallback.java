package com.alrovan.mobile.utils.hms.agent.common;

import com.huawei.hms.api.HuaweiApiClient;

/**
 * 连接状态通知实现接口
 */
public interface IClientConnectCallback {
    /**
     * 连接结果回调
     *
     * @param rst    回调结果, 0表示成功
     * @param client HMS连接Client
     */
    void onConnect(int rst, HuaweiApiClient client);
}
