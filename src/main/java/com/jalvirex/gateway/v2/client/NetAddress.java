/*
 * Describes one gateway address: host, port, the scanning type that decides how it is probed, and
 * an alive flag that starts false and changes only through setAlive.
 */
package com.jalvirex.gateway.v2.client;

import com.jalvirex.gateway.v2.constants.GatewayConstants;

/**
 * 网关服务器地址。socket类型直接探测端口，其他类型探测scanAddr。
 */
public class NetAddress {

    private String IP = "";

    private int port = 0;

    private boolean alive = false;

    private String serverType = GatewayConstants.SCAN_SERVERTYPE_SOCKET;

    private String scanAddr = "";

    public NetAddress() {
    }

    public NetAddress(String serverType, String ip, int port, String httpScanAddr, String httpRequestAddr) {
        this.serverType = serverType;
        this.IP = ip;
        this.port = port;
        this.scanAddr = serverType + "://" + ip + ":" + port + httpScanAddr;
    }

    public String getIP() {
        return IP;
    }

    public void setIP(String ip) {
        this.IP = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    public String getServerType() {
        return serverType;
    }

    public String getScanAddr() {
        return scanAddr;
    }
}
