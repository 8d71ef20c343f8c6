/*
 * Holds one gateway entry's settings parsed from its config map, plus its parsed address array and
 * list of bus pools. getRmdServer picks one live address and getRmdASPool picks one usable pool,
 * both by the LBMode setting. Parsing marks every address not alive. The alive flags are later set
 * by ASCheckThread probes or by getRmdServer's own fallback probe. GateWayListener sets the pool
 * list, and ASCheckThread appends to it.
 */
package com.jalvirex.gateway.v2.client;

import com.jalvirex.base.util.MapHelper;
import com.jalvirex.base.util.StringHelper;
import com.jalvirex.gateway.v2.constants.GatewayConstants;
import com.jalvirex.gateway.v2.pool.BusPool;
import com.jalvirex.gateway.v2.util.HttpUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

public class Server {
    private static Logger logger = Logger.getLogger(Server.class);

    /**
     * Round-robin counter shared by both pickers; it advances only when two or more candidates
     * exist and LBMode is neither random nor backups.
     */
    private AtomicLong invokeCount = new AtomicLong(0);

    private String gateWayName = "";
    
    private String version = "2";

    private int poolSize = 50;

    private int LBMode = GatewayConstants.LBMODE_LOOP;

    /**
     * The field defaults apply only when the constructor gets a null config map; otherwise every
     * setting is read from the map.
     */
    private int scanInterval = 10000;
    
    private String scanServerType = "";
    
    private String httpScanAddr = "";
    
    private String httpRequestAddr = "";

    private int recvTimeout = 0;

    private String key = "";

    private NetAddress[] netAddressArr = null;

    private List<BusPool> asPoolArr = null;

    private int mode = 0;

    /**
     * An empty scanServerType becomes "socket" and a poolSize of 0 becomes 50. With a null
     * configMap, the address array stays null.
     */
    public Server(String name,HashMap<String,String> configMap) {
    	this.gateWayName = name;	
    	
    	if ( configMap != null ) {
            this.version = MapHelper.getString(configMap, "version"); 
	    	this.poolSize = MapHelper.getInt(configMap, "poolSize"); 
	    	this.LBMode = MapHelper.getInt(configMap, "LBMode"); 
	    	this.scanInterval = MapHelper.getInt(configMap, "scanInterval");
	    	this.scanServerType = MapHelper.getString(configMap, "scanServerType");
	    	this.httpScanAddr = MapHelper.getString(configMap, "httpScanAddr");
            this.httpRequestAddr = MapHelper.getString(configMap, "httpRequestAddr");
            if (StringHelper.isEmpty(this.scanServerType)) {
                this.scanServerType = "socket";
            }
	    	this.mode = MapHelper.getInt(configMap, "Mode"); 
	    	this.recvTimeout = MapHelper.getInt(configMap, "recvTimeout");
	    	this.key = MapHelper.getString(configMap, "key");
	    	
	    	if ( this.poolSize == 0 ) { 
	    		this.poolSize = 50;
	    	}
	    	
	    	String serverList = MapHelper.getString(configMap, "gateway");
	    	setNetAddressArr(this.scanServerType, serverList, this.httpScanAddr, this.httpRequestAddr);
    	}
    }

    public int getScanInterval() {
        return scanInterval;
    }
    
    protected String getScanServerType() {
        return scanServerType;
    }
    
    protected String getHttpScanAddr() {
        return httpScanAddr;
    }
    
    public String getHttpRequestAddr() {
        return httpRequestAddr;
    }

    public String getGateWayName() {
        return gateWayName;
    }

    public NetAddress[] getNetAddressArr() {
        return netAddressArr;
    }
    
    /**
     * Parses a list of "host:port" entries separated by "|" into an array with one slot per entry.
     * For example, "hostA:9000|hostB:9001" gives two addresses. A slot stays null when its host is
     * empty or its port is not above 0. An empty or blank list sets the array to null.
     */
    public void setNetAddressArr(String serverType,
            String serverList, String httpScanAddr, String httpRequestAddr) {

        //初始化服务器配置数据。
        if ( StringHelper.isNotEmpty(serverList.trim()) ) {
            String[] gateArry = serverList.split("\\|");

            String[] ipPortArry = null;
            String ipStr = "";
            int port = 0;
            if ( gateArry != null && gateArry.length > 0 ) {
                // A new array replaces the old one wholesale, so a caller still iterating the
                // previous array is not affected.
                this.netAddressArr = new NetAddress[gateArry.length];
                for ( int i = 0; i < gateArry.length; i++ ) {
                    ipPortArry = gateArry[i].split(":");
                    ipStr = ipPortArry[0];
                    if (ipPortArry.length > 1) {
                        // A port that is not numeric makes parseInt throw NumberFormatException
                        // out of this method.
                        port = Integer.parseInt(ipPortArry[1]);
                    }

                    if ( StringHelper.isNotEmpty(ipStr) && port > 0 ) {
                        NetAddress netAddress = null;
                        // Socket entries keep only host and port. Other scan types also carry the
                        // HTTP scan and request addresses.
                        if ("socket".equals(serverType)) {
                            netAddress = new NetAddress();
                            netAddress.setIP(ipStr);
                            netAddress.setPort(port);
                        } else {
                            netAddress = new NetAddress(serverType, ipStr, port,
                                    httpScanAddr, httpRequestAddr);
                        }
                        
                        //默认设置成无效
                        netAddress.setAlive(false);
                        this.netAddressArr[i] = netAddress;
                    }
                }
            }
        } else {
            this.netAddressArr = null;
        }
    }

    public int getPoolSize() {
        return poolSize;
    }

    public int getMode() {
        return mode;
    }

    public int getLBMode() {
        return LBMode;
    }

    public String getVersion() {
        return version;
    }
    
    public int getRecvTimeout() {
        return recvTimeout;
    }

    public String getKey() {
        return key;
    }
    
    /**
     * Collects the addresses flagged alive. If none are flagged, it probes each address right away
     * and marks the ones that answer. It throws when even that finds none. One candidate is
     * returned directly. Otherwise LBMODE_RANDOM picks at random, LBMODE_BACKUPS takes the first
     * live address in array order, and any other mode uses round robin.
     */
    public NetAddress getRmdServer() throws Exception {
        // 加入存活的服务器列表。
        ArrayList<NetAddress> tempList = new ArrayList<NetAddress>();
        if (netAddressArr != null) {
            for (NetAddress netAddress : netAddressArr) {
                if (netAddress != null && netAddress.isAlive()) {
                    tempList.add(netAddress);
                }
            }
        }

        if (tempList.size() == 0) {
            //内存里面没有则直接连接gateway进行确认
            boolean isFlag = false;
            NetAddress netAddress = null;
            if (netAddressArr != null) {
                for ( int i = 0; i < netAddressArr.length; i++ ) {
                    netAddress = netAddressArr[i];

                    boolean isAlive = HttpUtil.connectServer(netAddress);

                    if ( isAlive ) {
                        isFlag = true;
                        netAddress.setAlive(true);
                        tempList.add(netAddress);
                    }
                }
            }

            if (!isFlag) { // 如果所有的服务器都停止了。
                throw new Exception("没有取到存活的" + gateWayName + "网关列表,请查看服务器是否连接正常！");
            }
        }

        if (tempList.size() == 1) {
            return tempList.get(0);
        } else {
            int i = 0;
            if (getLBMode() == GatewayConstants.LBMODE_RANDOM) {
                Random random = new Random();
                i = random.nextInt(tempList.size());
            } else if (getLBMode() == GatewayConstants.LBMODE_BACKUPS) {
                i = 0;
            } else {
                // Round robin: with 3 candidates, a counter that reaches 7 gives 7 % 3 = index 1.
                i = (int) (invokeCount.incrementAndGet() % tempList.size());
            }

            return tempList.get(i);
        }
    }

    /**
     * Uses the same selection rules over pools whose isUseable() is true. It does no probing
     * fallback and throws when no pool is usable.
     */
    public BusPool getRmdASPool() throws Exception {
        // 加入存活的服务器列表。
        ArrayList<BusPool> tempList = new ArrayList<BusPool>();
        if (asPoolArr != null) {
            for (BusPool asPool : asPoolArr) {
                if (asPool.isUseable()) {
                    tempList.add(asPool);
                }
            }
        }

        if (tempList.size() == 0) {
            throw new Exception("没有取到存活的" + gateWayName + "网关列表,请查看服务器是否连接正常！");
        } else if (tempList.size() == 1) {
            return tempList.get(0);
        } else {
            int i = 0;
            if (getLBMode() == GatewayConstants.LBMODE_RANDOM) {
                Random random = new Random();
                i = random.nextInt(tempList.size());
            } else if (getLBMode() == GatewayConstants.LBMODE_BACKUPS) {
                i = 0;
            } else {
                i = (int) (invokeCount.incrementAndGet() % tempList.size());
            }

            return tempList.get(i);
        }
    }

    public List<BusPool> getAsPoolArr() {
        return asPoolArr;
    }

    /**
     * Replaces the whole list, which is the list ASCheckThread later appends to.
     */
    public void setAsPoolArr(List<BusPool> asPoolArr) {
        this.asPoolArr = asPoolArr;
    }

    /**
     * Appends only when a list already exists; otherwise the pool is not recorded.
     */
    public void setAsPoolArr(BusPool busPool) {
        if (this.asPoolArr != null) {
            asPoolArr.add(busPool);
        }
    }

    /**
     * Removes the given pool from the list; a null pool or a missing list leaves it unchanged.
     */
    public void removeAsPool(BusPool busPool) {
        if (this.asPoolArr != null && busPool != null) {
            asPoolArr.remove(busPool);
        }
    }

}
