/*
 * Keeps a pool of TBASClient connections to one gateway host and port: idle clients wait in a
 * blocking queue, while asList records every client created so they can all be closed together.
 * Callers borrow with getClient and give a client back by calling its close, which re-queues it
 * while the queue has room. Run as a thread, the pool probes the address every second and adds one
 * idle client per successful probe. After three failed probes it tears down, then rebuilds once
 * the host answers again, and it removes itself from its Server when that server no longer lists
 * its address.
 */
package com.jalvirex.gateway.v2.pool;

import com.jalvirex.base.util.StringHelper;
import com.jalvirex.gateway.v2.client.NetAddress;
import com.jalvirex.gateway.v2.client.Server;
import com.jalvirex.gateway.v2.util.SocketHelper;
import com.jalvirex.tbascli.TBASClient;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public final class BusPool extends Thread {

    private static Logger logger = Logger.getLogger(BusPool.class);

    private String host;

    private int port;

    private int poolSize;

    /**
     * Stays 0 with the shorter constructors, and 0 or less leaves clients on their default receive
     * timeout.
     */
    private int recvTimeout;

    private String encryptKey = "";

    private LinkedBlockingQueue<PoolAsClient> asQueue = new LinkedBlockingQueue<PoolAsClient>();

    /**
     * Holds every client created, whether idle or lent out; changes are made under this pool's
     * monitor.
     */
    private ArrayList asList = new ArrayList();

    private Thread checkThread = null;

    /**
     * False until initPool reaches the host; while false, getClient returns null at once.
     */
    private boolean isUseable = false;

    private String gatewayName = "";

    private Server server = null;
        
    /**
     * Set only when the reconnect wait in run sees the address removed, telling the outer loop to
     * stop.
     */
    private boolean isStop = false;

    public BusPool(Server server,String gatewayName, String host, int port) {
        this(server,gatewayName, host, port, 10);
    }

    public BusPool(Server server,String gatewayName, String host, int port, int poolSize) {
        this.server = server;
        this.gatewayName = gatewayName;
        this.host = host;
        this.port = port;
        this.poolSize = poolSize;
        // Construction blocks until the probe and all poolSize client connections finish; the
        // monitor loop in run is not started here.
        initPool();
    }

    public BusPool(Server server,String gatewayName, String host, int port, int poolSize, int recvTimeout, String encryptKey) {
        this.server = server;
        this.gatewayName = gatewayName;
        this.host = host;
        this.port = port;
        this.poolSize = poolSize;
        this.recvTimeout = recvTimeout;
        this.encryptKey = encryptKey;
        initPool();
    }

    /**
     * Probes the host before opening poolSize clients. If the probe or a client connection throws,
     * the error is logged and isUseable keeps its previous value. After closeAllPool the queue is
     * empty, so a later call fills it back to poolSize.
     */
    public void initPool() {
        try {
            if (SocketHelper.connectServer(host, port)) {
                for (int i = 0; i < poolSize; i++) {
                    createPool();
                }
                this.isUseable = true;
                logger.info("初始化BUS连接池[" + host + ":" + port + "]成功");
            } else {
                this.isUseable = false;
            }
        } catch (Exception ex) {
            logger.error("初始化BUS连接池[" + host + ":" + port + "]失败");
        }
    }

    public void createPool() {
        // Adds at most one client, and only while the idle queue is below poolSize; lent-out
        // clients are not counted. Example: poolSize 10 with 4 borrowed leaves 6 idle, and run
        // adds one per second back to 10, giving 14 clients. When the 4 come back the queue is
        // full, so their close disconnects them.
        if (asQueue.size() < poolSize) {
            PoolAsClient socket = new PoolAsClient(host, port);
            synchronized (this) {
                asList.add(socket);
            }
            try {
                asQueue.put(socket);
            } catch (InterruptedException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }

    public synchronized void closeAllPool() {
        // Each client is marked unusable first so its close disconnects instead of re-queueing;
        // borrowed clients are closed too, since asList holds them.
        this.isUseable = false;
        for (int i = 0; i < asList.size(); i++) {
            PoolAsClient asClient = null;
            try {
                asClient = (PoolAsClient) asList.get(i);
                asClient.setIsUsable(false);
                asClient.close();
                asClient = null;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            }
        }

        asList.clear();
        asQueue.clear();
    }

    public boolean isUseable() {
        return isUseable;
    }

    public void setUseable(boolean isUseable) {
        this.isUseable = isUseable;
    }

    /**
     * Waits up to 10 seconds for an idle client. On timeout it returns a new client marked usable
     * and kept in asList, which close() may later add to the queue. Returns null when the pool is
     * unusable or the wait is interrupted.
     */
    public TBASClient getClient() {
        TBASClient client = null;
        if (!isUseable) {
            return client;
        }
        try {
            client = asQueue.poll(10, TimeUnit.SECONDS);
            //如果为空，则重新建立一个对象
            if (client != null) {
                return client;
            } else {
                PoolAsClient poolAsClient = new PoolAsClient(host, port);
                poolAsClient.setIsUsable(true);
                synchronized (this) {
                    asList.add(poolAsClient);
                }
                return poolAsClient;
            }
        } catch (Exception ex) {
            logger.error("", ex);
        }
        return client;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public int getAsListSize() {
        return asList.size();
    }

    public ArrayList getAsList() {
        return asList;
    }

    public int getQueueSize() {
        return asQueue.size();
    }

    /**
     * close() hands a usable client back to the queue if there is room, and disconnects it and
     * drops it from asList only when the queue is full. Marking a client unusable first makes
     * close() really disconnect it.
     */
    class PoolAsClient extends TBASClient {
        /**
         * True by default, so a client handed back through close returns to the queue unless the
         * pool has marked it unusable.
         */
        private boolean isUsable = true;
        
        public void setIsUsable(boolean isUsable){
            this.isUsable = isUsable;
        }
        
        public PoolAsClient(String host, int port) {
            super.setConnect(host, port);
            // The connection opens before the receive timeout and key are applied; both values
            // come from the enclosing pool's fields.
            super.connect();
            if (recvTimeout > 0) {
                super.setRecvTimeout(recvTimeout);
            }
            if (StringHelper.isNotEmpty(encryptKey)) {
                super.setKey(encryptKey);
            }
        }

        @Override
        public void close() {
            if(!isUsable){
                super.disConnect();
                super.close();
            }else{
                if (asQueue.size() < poolSize) {
                    // The queue is unbounded, so offer always succeeds; the poolSize check alone
                    // limits idle clients.
                    asQueue.offer(this);
                } else {
                    synchronized (BusPool.this) {
                        asList.remove(this);
                    }
                    super.disConnect();
                    super.close();
                }
            }
        }
    }
    
    private boolean isExists(){
        // True only when the server's address array holds a non-null entry with the same IP string
        // and port. A null server or an empty array gives false, which run treats as the address
        // being removed.
        boolean isExists = false;
        if(server != null){
            NetAddress[] netAddressArr = server.getNetAddressArr();
            if(netAddressArr != null && netAddressArr.length > 0){
                for(int i = 0; i < netAddressArr.length; i ++){
                    NetAddress netAddress = netAddressArr[i];
                    if(netAddress == null){
                        continue;
                    }
                    if(this.getHost().equals(netAddress.getIP())
                            && this.port == netAddress.getPort()){
                        isExists = true;
                        break;
                    }
                    
                }
            }
        }
        return isExists;
    }
    
    public void run() {
        int count = 0;
        while (true) {
            try {
                sleep(1000);
                boolean isExists = isExists();
                // A removed address ends the thread: all clients are closed and the pool is
                // unregistered from its server.
                if(!isExists){
                    closeAllPool();
                    server.removeAsPool(this);
                    logger.error("网关服务器" + gatewayName + "[" + host + ":" + port + "]已退出");
                    break;
                }
                boolean flag = SocketHelper.connectServer(host, port);
                if (flag) {
                    // A reachable host gets at most one new idle client per second, so a drained
                    // queue refills gradually.
                    createPool();
                    this.setUseable(true);
                    
                } else {
                    this.setUseable(false);
                    // count is reset only on reaching 3, not by a successful probe, so any three
                    // failed probes since the last teardown trigger it.
                    count++;
                    if (count >= 3) {
                        count = 0;
                        closeAllPool();
                        // Blocks here, probing once a second, until the host answers or the
                        // address is removed.
                        while (!SocketHelper.connectServer(host, port)) {
                            logger.error("网关服务器" + gatewayName + "[" + host + ":" + port + "]是否存活=" + false);
                            isExists = isExists();
                            if(!isExists){
                                isStop = true;
                                break;
                            }
                            sleep(1000);
                        }
                        if(isStop){
                            logger.error("网关服务器" + gatewayName + "[" + host + ":" + port + "]已退出");
                            server.removeAsPool(this);
                            break;
                        }
                        initPool();
                    }
                }

            } catch (Exception ex) {
                logger.error("", ex);
            }
        }
    }
}
