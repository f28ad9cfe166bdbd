package com.alrovan.mobile.utils.hms.agent.common.handler;

/**
 * Jos能力网络连接结果处理接口
 */
public interface ConnectHandler {
    /**
     * 连接结果回调处理接口
     *
     * @param rst 连接结果
     */
    void onConnect(int rst);
}
