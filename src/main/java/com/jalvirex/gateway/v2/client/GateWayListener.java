/*
 * Does all of its work in a static initialiser that runs when the class is loaded; run() is empty.
 * For each Server in GateWayManager whose scanInterval is above zero, it first handles the socket
 * scan type with the long invoke mode. In that case it creates and starts one BusPool per
 * configured address and stores the list on the Server. It then starts one ASCheckThread for that
 * Server. Servers with a scanInterval of zero or less get neither pools nor a check thread.
 */
package com.jalvirex.gateway.v2.client;

import com.jalvirex.gateway.v2.constants.GatewayConstants;
import com.jalvirex.gateway.v2.pool.BusPool;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GateWayListener extends Thread {
    private static Logger          logger        = Logger.getLogger(GateWayListener.class);
    
    static {
        // Touching GateWayManager runs its own static init, so the map is filled from BusConfig
        // before this loop reads it.
        Map<String, Server> services = GateWayManager.getServers();
        if (services != null) {
            String gatewayName = "";
            Iterator<Map.Entry<String, Server>> iter = services.entrySet()
                    .iterator();
            while (iter.hasNext()) {
                Map.Entry<String, Server> entry = iter.next();
                gatewayName = entry.getKey();
                Server server = entry.getValue();
                if (server != null) {
                    int scanInterval = server.getScanInterval();
                    // For example, scanInterval 0 skips this server entirely, so no ASCheckThread
                    // ever probes its addresses.
                    if (scanInterval > 0) {
                        if ("socket".equals(server.getScanServerType())&& server.getMode() == GatewayConstants.INVOKE_MODE_LONG) {
                            //设置asPoolArr
                            NetAddress[] netAddressArr = server.getNetAddressArr();
                            List<BusPool> asPoolArr = new ArrayList<BusPool>();
                            NetAddress nt = null;
                            BusPool asPool = null;
                            if (netAddressArr != null) {
                                for (int i = 0; i < netAddressArr.length; i++) {
                                    nt = netAddressArr[i];

                                    asPool = new BusPool(
                                            server,
                                            gatewayName,
                                            nt.getIP(),
                                            nt.getPort(),
                                            server.getPoolSize(),
                                            server.getRecvTimeout(),// recvTimeout
                                            server.getKey());

                                    // Each pool is started before it is put in the list, so it is
                                    // running by the time the list reaches the Server.
                                    asPool.start();

                                    asPoolArr.add(asPool);
                                }
                            }

                            // With no addresses this stores an empty list, which ASCheckThread
                            // fills once a reload gives addresses.
                            server.setAsPoolArr(asPoolArr);
                        }

                        //启动连接监控线程，每一个业务编号启动一个监控线程
                        ASCheckThread busThread = new ASCheckThread(gatewayName);
                        // ASCheckThread is used here only as a Runnable inside a new Thread, so
                        // the check runs under the name "BusCheckThread-" plus the server id.
                        new Thread(busThread, "BusCheckThread-" + gatewayName).start();
                    }

                }
            }
        }
    }
    
    /**
     * Empty, so starting this thread does nothing beyond the class initialisation above.
     */
    @Override
    public void run() {
    }
}
