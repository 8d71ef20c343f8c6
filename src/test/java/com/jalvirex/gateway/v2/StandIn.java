package com.jalvirex.gateway.v2;

import java.util.function.BooleanSupplier;

import standin.BusServer;

/**
 * Starts the stand-in bus server on the test ports, then loads GateWayListener, once a test run.
 */
public final class StandIn {

    private static BusServer server;

    public static synchronized BusServer server() throws Exception {
        if (server == null) {
            server = new BusServer(19101, 19102);
            Class.forName("com.jalvirex.gateway.v2.client.GateWayListener");
        }
        return server;
    }

    /** Waits up to five seconds for the condition. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        return condition.getAsBoolean();
    }
}
