/*
 * Runs forever, re-checking one configured gateway entry on each pass. Each pass looks up the
 * entry's Server in GateWayManager and walks its non-null addresses. In socket scan type with the
 * long invoke mode, it starts a BusPool for any host and port that has none in the Server's shared
 * pool list. Otherwise, it probes the address with HttpUtil.connectServer and stores the result as
 * the alive flag that Server.getRmdServer reads. Between passes it sleeps for the Server's
 * scanInterval in milliseconds.
 */
package com.jalvirex.gateway.v2.client;

import com.jalvirex.gateway.v2.constants.GatewayConstants;
import com.jalvirex.gateway.v2.pool.BusPool;
import com.jalvirex.gateway.v2.util.HttpUtil;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Periodically checks the gateway servers of one configured server entry:
 * in socket mode 1 it starts missing bus pools, otherwise it probes each address.
 */
class ASCheckThread extends Thread {
    
    private static Logger logger = Logger.getLogger(ASCheckThread.class);

    /**
     * Server id used for the GateWayManager lookup on every pass.
     */
    private String key = "";

    public ASCheckThread(String key) {
        this.key = key;
    }

    @Override
    public void run() {
        String gateWayName = "";
        int scanInterval = 0;
        NetAddress[] netAddressArr = null;
        Server server = null;
        NetAddress nt = null;
        String ipStr = "";
        int port = 0;
        List<BusPool> busPoolAll = null;
        BusPool asPool = null;

        // The loop has no exit; lookup errors and interrupts are only logged, and the next pass
        // follows.
        while (true) {
            try {
                // The Server is fetched again on each pass, so address arrays rebuilt by
                // GateWayManager.modifiedServerInfo are picked up. An unknown key makes getServer
                // throw, and the catch below logs it.
                server = GateWayManager.getServer(key);
                if (server != null) {
                    gateWayName = server.getGateWayName();
                    scanInterval = server.getScanInterval();
                    netAddressArr = server.getNetAddressArr();

                    if (netAddressArr != null && netAddressArr.length > 0) {
                        for (int i = 0; i < netAddressArr.length; i++) {
                            nt = netAddressArr[i];
                            if (nt != null) {
                                ipStr = nt.getIP();
                                port = nt.getPort();
                                if ("socket".equals(server.getScanServerType())
                                        && server.getMode() == GatewayConstants.INVOKE_MODE_LONG) {
                                    busPoolAll = server.getAsPoolArr();

                                    boolean isExists = false;

                                    // An address counts as covered when a pool has the same host
                                    // string and port, so each address gets at most one pool from
                                    // this thread.
                                    for (BusPool busPool : busPoolAll) {
                                        if (ipStr.equals(busPool.getHost())
                                                && port == busPool.getPort()) {
                                            isExists = true;
                                            break;
                                        }
                                    }

                                    if (!isExists) {
                                        asPool = new BusPool(
                                                server,
                                                key,
                                                nt.getIP(),
                                                nt.getPort(),
                                                server.getPoolSize(),
                                                server.getRecvTimeout(),
                                                server.getKey());

                                        asPool.start();

                                        // This overload appends the pool to the Server's existing
                                        // list, making it visible to Server.getRmdASPool.
                                        server.setAsPoolArr(asPool);
                                    }

                                } else {
                                    // The probe overwrites the previous flag on every pass, so an
                                    // address that fails once is skipped by getRmdServer until a
                                    // later probe succeeds.
                                    boolean isAlive = HttpUtil.connectServer(nt);
                                    nt.setAlive(isAlive);
                                    //如果服务器不存活，则打印error日志
                                    if (!isAlive) {
                                        logger.error("网关服务器" + gateWayName
                                                + "[" + ipStr + ":" + port
                                                + "]是否存活=" + isAlive);
                                    } else {
                                        logger.debug("网关服务器" + gateWayName
                                                + "[" + ipStr + ":" + port
                                                + "]是否存活=" + isAlive);
                                    }
                                }
                            }
                        }
                    } else {
                        logger.warn("网关[" + gateWayName + "]配置的IP地址为空，请检查!");
                    }
                } else {
                    logger.warn("网关服务器" + gateWayName + "不存在");
                }

            } catch (Exception ex) {
                logger.error("", ex);
            }

            // scanInterval keeps its value from the last successful lookup. If no lookup has
            // succeeded yet it is 0, and the thread sleeps 5000 ms.
            if (scanInterval <= 0) {
                scanInterval = 5000;
            }

            try {
                sleep(scanInterval);
            } catch (InterruptedException e) {
                logger.error("", e);
            }
        }

    }
}
