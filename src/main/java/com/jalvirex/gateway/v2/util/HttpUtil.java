/*
 * Checks whether a gateway address is reachable, either by opening a TCP connection through
 * SocketHelper or by sending a GET to its scan URL and requiring status 200.
 */
package com.jalvirex.gateway.v2.util;

import com.jalvirex.gateway.v2.client.NetAddress;
import com.jalvirex.gateway.v2.constants.GatewayConstants;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

public class HttpUtil {
    
    
    private static Logger logger = Logger.getLogger(HttpUtil.class);
    
    
    
    /**
     * Only exactly 200 counts; redirects and other 2xx codes are reported as unreachable.
     */
    private static final int SC_OK = 200;
    

    public static boolean connectServer(NetAddress netAddress){
        // A null or unknown server type falls through to the URL probe using the scan address.
        if(GatewayConstants.SCAN_SERVERTYPE_SOCKET.equals(netAddress.getServerType())){
            return SocketHelper.connectServer(netAddress.getIP(), netAddress.getPort());
        }else{
            return connectServer(netAddress.getScanAddr());
        }
    }
    
    

    /**
     * 连接http服务器
     * @param urlPath 服务接口地址
     * @return true-有效 false-无效
     */
    public static boolean connectServer(String urlPath){
        boolean flag = false;
        HttpURLConnection conn = null;
        try{
            URL url = new URL(urlPath);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setDefaultUseCaches(false);
            // Connect and read limits of 10 seconds each mean a single probe can take about 20
            // seconds.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            int repCode = conn.getResponseCode();
            if(repCode == SC_OK){
                flag = true;
            }else{
                logger.error("连接服务器["+urlPath+"]错误，返回状态码["+repCode+"]");
                flag = false;
            }
            
        }catch(Exception ex){
            logger.error("连接服务器["+urlPath+"]失败，失败原因："+ex.getMessage());
            flag = false;
        }finally{
            try{
                if(conn != null){
                    conn.disconnect();
                }
            }catch(Exception ex){}
        }
        return flag;
    }
    
}
