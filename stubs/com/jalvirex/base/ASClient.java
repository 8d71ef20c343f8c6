package com.jalvirex.base;

import com.jalvirex.tbascli.TBASClient;

import java.io.IOException;

/**
 * Stand-in for the older AS bus client. It speaks the same line protocol as the TBASClient
 * stand-in, under the older names.
 */
public class ASClient extends TBASClient {

    public void setRange(int count) {
        setRange(count, 0);
    }

    public void sendReceive() throws IOException {
        callServer();
    }

    public int getFieldNum() {
        return getFieldCount();
    }
}
