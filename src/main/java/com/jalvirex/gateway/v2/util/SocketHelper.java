/*
 * Checks whether a TCP server accepts a connection within three seconds, opening and closing a
 * socket each time and sending nothing.
 */
package com.jalvirex.gateway.v2.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.log4j.Logger;

public class SocketHelper {

    private static Logger logger = Logger.getLogger(SocketHelper.class);

    private static final int CONNECT_TIMEOUT = 3000;

    /**
     * 连接socket服务器
     * @return true-在超时时间内连接成功 false-连接失败
     */
    public static boolean connectServer(String host, int port) {
        // The finally block closes the socket on both outcomes and ignores close errors. An
        // unknown host also lands in the IOException branch and gives false.
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            return true;
        } catch (IOException ex) {
            logger.debug("连接服务器[" + host + ":" + port + "]失败，失败原因：" + ex.getMessage());
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException ex) {}
        }
    }
}
