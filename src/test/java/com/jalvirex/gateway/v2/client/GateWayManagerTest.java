/*
 * Tests GateWayManager against the test classpath's BusConfig.xml and the bus server that StandIn
 * starts on ports 19101 and 19102. The tests share GateWayManager's static servers, so alive flags
 * set in one test carry over to the others. Two tests edit the config file, reload it with
 * modifiedServerInfo, then restore and reload it in finally.
 */
package com.jalvirex.gateway.v2.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvirex.gateway.v2.StandIn;
import com.jalvirex.gateway.v2.exception.GatewayClientException;
import com.jalvirex.gateway.v2.pool.BusPool;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

public class GateWayManagerTest {

    @BeforeClass
    public static void start() throws Exception {
        StandIn.server();
    }

    /**
     * Servers that set nothing get version 2, pool size 50 and socket scanning. getServer() with
     * no name returns the same object as v2, and an unknown name throws with error number -1.
     */
    @Test
    public void loadsEveryServerWithDefaults() {
        assertTrue(GateWayManager.getServers().keySet().containsAll(Arrays.asList("bare", "v1", "v3", "debug", "pool")));
        assertEquals("1", GateWayManager.getServer("v1").getVersion());
        assertEquals(2, GateWayManager.getServer("lb2").getLBMode());
        assertSame(GateWayManager.getServer("v2"), GateWayManager.getServer());
        Server bare = GateWayManager.getServer("bare");
        assertEquals("2", GateWayManager.getVersion("bare"));
        assertEquals(50, bare.getPoolSize());
        assertEquals("socket", bare.getScanServerType());
        try {
            GateWayManager.getServer("nope");
            fail();
        } catch (GatewayClientException ex) {
            assertEquals(-1, ex.getErrorNo());
        }
    }

    /**
     * v2's first address does not answer and its second is port 19101, so getRmdAddr must skip to
     * the live one and flag both accordingly.
     */
    @Test
    public void probesForALiveAddress() {
        assertEquals(19101, GateWayManager.getRmdAddr("v2").getPort());
        assertTrue(GateWayManager.getServer("v2").getNetAddressArr()[1].isAlive());
        assertFalse(GateWayManager.getServer("v2").getNetAddressArr()[0].isAlive());
        assertEquals(19102, GateWayManager.getRmdAddr("v3").getPort());
        // an HTTP gateway must answer the GET of its scan address: the TCP port alone is not enough
        assertNull(GateWayManager.getRmdAddr("dead"));
    }

    @Test
    public void lbModesChooseAmongLiveAddresses() {
        // The first and third addresses, ports 1 and 3, are forced alive, so each mode picks
        // between those two: lb0 at random, lb1 alternating between calls, lb2 always the first.
        for (String name : new String[] {"lb0", "lb1", "lb2"}) {
            NetAddress[] addresses = GateWayManager.getServer(name).getNetAddressArr();
            addresses[0].setAlive(true);
            addresses[2].setAlive(true);
        }
        Set<Integer> random = new HashSet<Integer>();
        for (int i = 0; i < 40; i++) {
            random.add(GateWayManager.getRmdAddr("lb0").getPort());
            assertEquals(1, GateWayManager.getRmdAddr("lb2").getPort());
            assertNotEquals(GateWayManager.getRmdAddr("lb1").getPort(), GateWayManager.getRmdAddr("lb1").getPort());
        }
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 3)), random);
    }

    @Test
    public void reloadTakesTheChangedGatewayList() throws Exception {
        // moved starts on port 4, where nothing answers, so it has no live address until the
        // rewrite points it at 19101 and modifiedServerInfo reloads.
        assertNull(GateWayManager.getRmdAddr("moved"));
        String original = editConfig("<gateway>127.0.0.1:4</gateway>", "<gateway>127.0.0.1:19101</gateway>");
        try {
            GateWayManager.modifiedServerInfo();
            assertEquals(19101, GateWayManager.getRmdAddr("moved").getPort());
        } finally {
            restoreConfig(original);
        }
    }

    @Test
    public void monitoringFlagsAddressesAndFillsPools() throws Exception {
        NetAddress[] watched = GateWayManager.getServer("watched").getNetAddressArr();
        // Waits up to five seconds for the monitoring threads to flag the second address and fill
        // the pool's idle queue to 2.
        assertTrue(StandIn.waitFor(() -> watched[1].isAlive()));
        assertFalse(watched[0].isAlive());
        BusPool pool = GateWayManager.getServer("pool").getAsPoolArr().get(0);
        assertTrue(pool.isUseable());
        assertTrue(StandIn.waitFor(() -> pool.getQueueSize() == 2));
    }

    @Test
    public void poolRemovesItselfWhenItsAddressLeaves() throws Exception {
        Server gone = GateWayManager.getServer("gone");
        BusPool pool = gone.getAsPoolArr().get(0);
        // Emptying gone's gateway list and reloading must drop its pool from getAsPoolArr and
        // leave that pool no longer useable.
        String original = editConfig("<gateway>localhost:19101</gateway>", "<gateway></gateway>");
        try {
            GateWayManager.modifiedServerInfo();
            assertTrue(StandIn.waitFor(() -> !gone.getAsPoolArr().contains(pool)));
            assertFalse(pool.isUseable());
        } finally {
            restoreConfig(original);
        }
    }

    private static Path configFile() throws Exception {
        // Paths.get on the resource URI needs BusConfig.xml to be a file on disk, not an entry
        // inside a jar.
        return Paths.get(GateWayManager.class.getClassLoader().getResource("BusConfig.xml").toURI());
    }

    /** Edits the BusConfig.xml that the classpath serves, as a deployer would; gives the text before. */
    private static String editConfig(String from, String to) throws Exception {
        String text = new String(Files.readAllBytes(configFile()), StandardCharsets.UTF_8);
        // Fails the test when the text to replace is absent, so a changed config cannot leave the
        // edit silently undone.
        assertTrue(text.contains(from));
        Files.write(configFile(), text.replace(from, to).getBytes(StandardCharsets.UTF_8));
        return text;
    }

    private static void restoreConfig(String text) throws Exception {
        Files.write(configFile(), text.getBytes(StandardCharsets.UTF_8));
        // Reloads after writing the text back, so later tests see the original servers again.
        GateWayManager.modifiedServerInfo();
    }
}
