package com.jalvirex.gateway.v2.client;

import com.jalvirex.gateway.v2.result.Result;

import java.util.Map;

/**
 * 总线客户端接口，按网关版本由BusClientFactory创建
 */
public interface BusClient {

    void setServerName(String serverName);

    void setBranch(int branch);

    /**
     * 调用总线接口
     * @param funcNo 功能号
     * @param paraMap 入参
     * @return Result结果集
     */
    Result invoke(int funcNo, Map paraMap) throws Exception;
}
