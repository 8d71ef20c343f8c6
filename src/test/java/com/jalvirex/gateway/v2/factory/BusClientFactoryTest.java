/*
 * Tests that BusClientFactory picks the client class from each server's version, and that each
 * client version carries a call to the bus server StandIn starts and back. A test may swap the
 * server's request handler to inspect requests or shape replies; the @After method restores the
 * echo handler so no swap leaks into the next test. call sends name=张三 and checks the echoed first
 * row of DataSet0.
 */
package com.jalvirex.gateway.v2.factory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvirex.base.jdbc.DBPage;
import com.jalvirex.gateway.v2.StandIn;
import com.jalvirex.gateway.v2.client.BusClient;
import com.jalvirex.gateway.v2.client.GateWayManager;
import com.jalvirex.gateway.v2.client.impl.BusClientDebug;
import com.jalvirex.gateway.v2.client.impl.BusClientV1;
import com.jalvirex.gateway.v2.client.impl.BusClientV2;
import com.jalvirex.gateway.v2.client.impl.BusClientV3;
import com.jalvirex.gateway.v2.exception.GatewayClientException;
import com.jalvirex.gateway.v2.pool.BusPool;
import com.jalvirex.gateway.v2.result.Result;
import com.jalvirex.tbascli.TBASClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.BusServer;

public class BusClientFactoryTest {

    private static BusServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = StandIn.server();
    }

    @After
    public void echoAgain() {
        server.handler = BusServer::echo;
    }

    private static Map<String, Object> call(String serverName, int funcNo) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        params.put("name", "张三");
        Result result = BusClientFactory.getClient(serverName).invoke(funcNo, params);
        // err_info serves as the assertion message, so a bus error shows its own text.
        assertEquals(result.getErr_info(), 0, result.getErr_no());
        Map<String, Object> row = ((List<Map<String, Object>>) result.getResult("DataSet0")).get(0);
        assertEquals("张三", row.get("name"));
        // Both sides go through String.valueOf, so the check holds whether the row keeps funcno as
        // a number or as text.
        assertEquals(String.valueOf(funcNo), String.valueOf(row.get("funcno")));
        return row;
    }

    @Test
    public void versionChoosesTheClient() {
        assertTrue(BusClientFactory.getClient("v1") instanceof BusClientV1);
        assertTrue(BusClientFactory.getClient("v2") instanceof BusClientV2);
        assertTrue(BusClientFactory.getClient("v3") instanceof BusClientV3);
        assertTrue(BusClientFactory.getClient("debug") instanceof BusClientDebug);
    }

    @Test
    public void unknownVersionOrClassImpl() {
        // An unknown version gives null rather than an exception, while the noimpl and badimpl
        // servers throw with error number -1.
        assertNull(BusClientFactory.getClient("v7"));
        for (String name : new String[] {"noimpl", "badimpl"}) {
            try {
                BusClientFactory.getClient(name);
                fail(name);
            } catch (GatewayClientException ex) {
                assertEquals(-1, ex.getErrorNo());
            }
        }
    }

    @Test
    public void version1Call() throws Exception {
        assertEquals("100", call("v1", 1001).get("branchno"));
    }

    @Test
    public void version2DirectCall() throws Exception {
        // With no branch set, the reply reports 3310 for function 3310001; version2SetBranchWins
        // shows setBranch overriding that.
        assertEquals("3310", call("v2", 3310001).get("branchno"));
    }

    @Test
    public void version2SetBranchWins() throws Exception {
        BusClient client = BusClientFactory.getClient("v2");
        client.setBranch(7);
        Result result = client.invoke(3310001, new HashMap<String, String>());
        assertEquals("7", ((List<Map<String, Object>>) result.getResult("DataSet0")).get(0).get("branchno"));
    }

    @Test
    public void version2PooledCallBorrowsAndHandsBack() throws Exception {
        // The pool keeps 2 idle clients. The handler records the idle count mid-call, so 1 proves
        // the call borrowed one, and 2 afterwards proves it came back.
        BusPool pool = GateWayManager.getServer("pool").getAsPoolArr().get(0);
        AtomicReference<Integer> idleDuringCall = new AtomicReference<Integer>();
        server.handler = request -> {
            idleDuringCall.set(pool.getQueueSize());
            return BusServer.echo(request);
        };
        call("pool", 1001);
        assertEquals(Integer.valueOf(1), idleDuringCall.get());
        assertEquals(2, pool.getQueueSize());
        assertEquals(2, pool.getAsListSize());
        // Under load the pool tops its idle queue up; a client handed back beyond it leaves the pool.
        TBASClient lent = pool.getClient();
        assertTrue(StandIn.waitFor(() -> pool.getQueueSize() == 2));
        lent.close();
        assertEquals(2, pool.getAsListSize());
    }

    @Test
    public void version3Call() throws Exception {
        call("v3", 1001);
    }

    @Test
    public void version3EncryptsListedFunctions() throws Exception {
        AtomicReference<Object> encrypt = new AtomicReference<Object>();
        server.handler = request -> {
            encrypt.set(request.get("encrypt"));
            return BusServer.echo(request);
        };
        // Function 1002 must go out with encrypt set to "1", while call's own checks show the
        // reply still carries the sent name.
        call("v3", 1002);
        assertEquals("1", encrypt.get());
    }

    @Test
    public void version3Failures() throws Exception {
        // These failures come back as error numbers in the Result, -10000 and -1000, rather than
        // as exceptions.
        assertEquals(-10000, BusClientFactory.getClient("v3bad").invoke(1001, new HashMap()).getErr_no());
        // Forcing the address alive makes the client try to connect instead of finding no live
        // address.
        GateWayManager.getServer("v3down").getNetAddressArr()[0].setAlive(true);
        assertEquals(-1000, BusClientFactory.getClient("v3down").invoke(1001, new HashMap()).getErr_no());
    }

    @Test
    public void debugCallUsesBranch1() throws Exception {
        // The debug client's call reaches the server with branch 1.
        assertEquals("1", call("debug", 1001).get("branchno"));
    }

    @Test
    public void pagingPairsBecomeDBPages() throws Exception {
        // A set named X0 followed by X1, holding one row of curr_page, page_count and total_rows,
        // becomes one DBPage named X. Here list0's two rows with 2, 5, 42 give list as page 2 of
        // 5, with 42 rows in all and 2 rows held.
        List<String> pageFields = Arrays.asList("curr_page", "page_count", "total_rows");
        List<Object> pageRow = Arrays.<Object>asList(2, 5, 42);
        server.handler = request -> BusServer.reply(0, "",
                BusServer.dataSet("list0", Arrays.asList("id"), Arrays.asList(Arrays.asList(1), Arrays.asList(2))),
                BusServer.dataSet("list1", pageFields, Arrays.asList(pageRow)),
                BusServer.dataSet("nocol0", Arrays.asList("id"), Arrays.asList(Arrays.asList(3))),
                BusServer.dataSet("nocol1", pageFields.subList(0, 2), Arrays.asList(pageRow.subList(0, 2))),
                BusServer.dataSet("norow0", Arrays.asList("id"), Arrays.asList(Arrays.asList(4))),
                BusServer.dataSet("norow1", pageFields, Collections.emptyList()));
        // nocol1 lacks total_rows and norow1 has no row, so those pairs stay as four plain sets;
        // v2 and v3 must give the same result.
        for (String name : new String[] {"v2", "v3"}) {
            Result result = BusClientFactory.getClient(name).invoke(1001, new HashMap());
            assertEquals(name, new HashSet<String>(Arrays.asList("list", "nocol0", "nocol1", "norow0", "norow1")),
                    new HashSet<String>(result.getDsNameArr()));
            DBPage page = (DBPage) result.getResult("list");
            assertEquals(Arrays.asList(2, 5, 42, 2), Arrays.asList(page.getCurrPage(), page.getPageCount(),
                    page.getTotalRows(), page.getData().size()));
        }
    }

    @Test
    public void negativeErrorBringsNoDataSets() throws Exception {
        // A negative error number drops every data set the reply carried, while the number and
        // text are kept.
        server.handler = request -> BusServer.reply(-5, "失败",
                BusServer.dataSet("DataSet0", Arrays.asList("id"), Arrays.asList(Arrays.asList(1))));
        for (String name : new String[] {"v2", "v3"}) {
            Result result = BusClientFactory.getClient(name).invoke(1001, new HashMap());
            assertEquals(Arrays.asList(-5, "失败"), Arrays.asList(result.getErr_no(), result.getErr_info()));
            assertTrue(name, result.getDsNameArr().isEmpty());
        }
    }
}
