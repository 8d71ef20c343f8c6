/*
 * Holds shared constant values: configuration field names for a bus server entry, numeric
 * load-balancing mode codes, paging field names, an invocation mode code and the server-type
 * strings used when probing gateway addresses.
 */
package com.jalvirex.gateway.v2.constants;

public final class GatewayConstants {

    
    public static final String BUS_CONFIG_FIELD_VERSION = "version";
    public static final String BUS_CONFIG_FIELD_GATEWAY = "gateway";
    public static final String BUS_CONFIG_FIELD_POOLSIZE = "poolSize";
    public static final String BUS_CONFIG_FIELD_LBMODE = "LBMode";
    public static final String BUS_CONFIG_FIELD_SCANINTERVAL = "scanInterval";
    public static final String BUS_CONFIG_FIELD_SCANSERVERTYPE = "scanServerType";
    public static final String BUS_CONFIG_FIELD_HTTPSCANADDR = "httpScanAddr";
    public static final String BUS_CONFIG_FIELD_HTTPREQUESTADDR = "httpRequestAddr";
    public static final String BUS_CONFIG_FIELD_MODE = "Mode";
    public static final String BUS_CONFIG_FIELD_RECVTIMEOUT = "recvTimeout";
    public static final String BUS_CONFIG_FIELD_KEY = "key";
    
    /**
     * Load-balancing modes are plain int codes from 0 to 2, not an enum.
     */
    public static final int LBMODE_RANDOM = 0;
    public static final int LBMODE_LOOP = 1;
    public static final int LBMODE_BACKUPS = 2;

    public static final String FIELD_CURR_PAGE = "curr_page";
    public static final String FIELD_PAGE_COUNT = "page_count";
    public static final String FIELD_TOTAL_ROWS = "total_rows";
    
    public static final int INVOKE_MODE_LONG = 1;
    
    /**
     * HttpUtil.connectServer(NetAddress) compares only against this value: "socket" selects a TCP
     * probe, and every other type, http and https included, takes the URL probe.
     */
    public static final String SCAN_SERVERTYPE_SOCKET = "socket";
    
    public static final String SCAN_SERVERTYPE_HTTP = "http";
    
    public static final String SCAN_SERVERTYPE_HTTPS = "https";

}
