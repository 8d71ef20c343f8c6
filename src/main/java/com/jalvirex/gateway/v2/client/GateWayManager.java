/*
 * Keeps one Server per configured entry in a static map keyed by server id, filled from
 * BusConfig.getServerConfig() when the class loads. modifiedServerInfo re-reads the config but
 * only re-parses the "gateway" address list of servers already in the map. The lookup methods
 * throw GatewayClientException for an empty or unknown name. The no-argument variants use
 * BusConfig.getDefaultServerId() as the name. The map itself is handed out by getServers, and
 * GateWayListener iterates it to start pools and check threads.
 */
package com.jalvirex.gateway.v2.client;

import com.jalvirex.base.util.MapHelper;
import com.jalvirex.base.util.StringHelper;
import com.jalvirex.gateway.v2.config.BusConfig;
import com.jalvirex.gateway.v2.exception.GatewayClientException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 网关管理
 */
public class GateWayManager {
    private static Logger logger = Logger.getLogger(GateWayManager.class);

    /**
     * Written only inside the synchronized init and modifiedServerInfo; the getters read it
     * without locking.
     */
    private static Map<String,Server> SERVER_INFO_MAP = new HashMap<String, Server>();

    static {
        init();
    }

    private GateWayManager() {
    }
    
    /**
     * Builds the Servers in a temporary map and copies them in with putAll at the end. A null
     * config therefore leaves the shared map unchanged.
     */
    private static synchronized void init() {
        Map<String,HashMap<String,String>> config = BusConfig.getServerConfig();

        Map<String,Server> serverInfoMap = null;

        if (config != null) {
            serverInfoMap = new HashMap<String, Server>();
            Iterator<Map.Entry<String,HashMap<String,String>>> iter = config.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String,HashMap<String,String>> entry = iter.next();
                String key = entry.getKey();
                HashMap<String,String> configMap = entry.getValue();
                Server server = new Server(key, configMap);
                serverInfoMap.put(key, server);
            }
        }
        
        if (serverInfoMap != null) {
            SERVER_INFO_MAP.putAll(serverInfoMap);
            serverInfoMap.clear();
            serverInfoMap = null;
        }
    }

    public static synchronized void modifiedServerInfo() {
        Map<String,HashMap<String,String>> config = BusConfig.getServerConfig();

        Map<String,Server> serverInfoMap = null;

        if (config != null) {
            serverInfoMap = new HashMap<String, Server>();
            Iterator<Map.Entry<String,HashMap<String,String>>> iter = config.entrySet().iterator();
            while(iter.hasNext()) {
                Map.Entry<String,HashMap<String,String>> entry = iter.next();
                String key = entry.getKey();
                HashMap<String,String> configMap = entry.getValue();
                // Only ids already in the map are updated; ids new in the config are skipped.
                // Settings other than the address list, such as poolSize or Mode, keep their
                // loaded values.
                Server server = SERVER_INFO_MAP.get(key);
                if (server != null) {
                    String serverList = MapHelper.getString(configMap, "gateway");
                    // Re-parsing uses the stored scan type and HTTP addresses. The Server receives
                    // a new address array in place, and every address in it starts as not alive.
                    server.setNetAddressArr(server.getScanServerType(), serverList,
                            server.getHttpScanAddr(), server.getHttpRequestAddr());
                    // Puts back the same object, so the map contents do not change.
                    SERVER_INFO_MAP.put(key, server);
                }
            }
        }
        
        // serverInfoMap never gets entries in this method, so this putAll adds nothing.
        if (serverInfoMap != null) {
            SERVER_INFO_MAP.putAll(serverInfoMap);
            serverInfoMap.clear();
            serverInfoMap = null;
        }
    }


    /**
     * 获取配置文件中的服务器信息
     */
    public static Map<String,Server> getServers() {
        // Returns the live map rather than a copy, so callers see later updates.
        return SERVER_INFO_MAP;
    }
    
    /**
     * 获取配置文件中默认的服务器信息
     */
    public static Server getServer() {
        String serverName = BusConfig.getDefaultServerId();
        return getServer(serverName);
    }

    /**
     * 获取配置文件中的服务器信息
     */
    public static Server getServer(String serverName) {
        // The name must be non-empty and present as a key; anything else throws instead of
        // returning null.
        if (StringHelper.isNotEmpty(serverName) 
                && SERVER_INFO_MAP.containsKey(serverName)) {
            return SERVER_INFO_MAP.get(serverName);
        } else {
            throw new GatewayClientException(-1, "服务器信息[" + serverName + "]在BusConfig.xml配置文件中不存在");
        }
    }
    
    /**
     * 获取配置文件中默认的服务器信息的其中一个网关服务器
     */
    public static NetAddress getRmdAddr() {
        String serverName = BusConfig.getDefaultServerId();
        return getRmdAddr(serverName);
    }

    /**
     * 获取配置文件中的服务器信息的其中一个网关服务器
     */
    public static NetAddress getRmdAddr(String serverName) {
        // getServer throws for unknown names before the null check runs, so only failures inside
        // getRmdServer become a logged null.
        Server server = getServer(serverName);
        if (server != null) {
            try {
                return server.getRmdServer();
            } catch (Exception ex) {
                logger.error("", ex);
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * 获取网关版本号
     */
    public static String getVersion(String serverName) {
        String version = "";
        Server server = getServer(serverName);
        // The BusConfig fallback is reached only when the map holds a null value for a present
        // key.
        if (server == null) {
            version = BusConfig.getString(serverName, "version");
        } else {
            version = server.getVersion();
        }

        // An empty or missing version becomes "2".
        return (StringHelper.isEmpty(version)) ? ("2") : (version);
    }

    /**
     * 获取网关的模式
     */
    public static int getMode(String serverName) {
        int mode = 0;
        Server server = getServer(serverName);
        if (server == null) {
            mode = BusConfig.getInt(serverName, "Mode");
        } else {
            mode = server.getMode();
        }

        return mode;
    }

}
