/*
 * Calls one bus function from the command line, with the server name, the function number and
 * key=value inputs as arguments. It initializes GateWayListener, fetches the server's client from
 * BusClientFactory, and invokes it. It then prints the error number, the error text and every data
 * set row by row. Exit status is 2 for bad usage, 1 when the call throws, and 0 otherwise.
 */
import com.jalvirex.base.jdbc.DBPage;
import com.jalvirex.gateway.v2.client.BusClient;
import com.jalvirex.gateway.v2.exception.GatewayClientException;
import com.jalvirex.gateway.v2.factory.BusClientFactory;
import com.jalvirex.gateway.v2.result.Result;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Example caller: GatewayCall serverName funcNo [key=value ...]
 * Loads GateWayListener so monitoring and the pools start, calls the server through its client and
 * prints the result.
 */
public class GatewayCall {

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: GatewayCall serverName funcNo [key=value ...]");
            System.exit(2);
        }
        Class.forName("com.jalvirex.gateway.v2.client.GateWayListener");
        Map<String, String> params = new LinkedHashMap<String, String>();
        // The key is the text before the first '=' and the value is everything after it, so
        // "a=b=c" gives key a and value b=c; a repeated key keeps its first position but takes the
        // last value.
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        int status = 0;
        try {
            BusClient client = BusClientFactory.getClient(args[0]);
            if (client == null) {
                throw new IllegalArgumentException("no client for the version of server " + args[0]);
            }
            Result result = client.invoke(Integer.parseInt(args[1]), params);
            System.out.println("err_no: " + result.getErr_no());
            System.out.println("err_info: " + result.getErr_info());
            for (String name : result.getDsNameArr()) {
                Object dataSet = result.getResult(name);
                // A DBPage prints its page figures and then its rows. Any other data set is cast
                // to List, and a value of another type throws ClassCastException into the general
                // catch, which sets status 1.
                if (dataSet instanceof DBPage) {
                    DBPage page = (DBPage) dataSet;
                    System.out.println(name + " (page " + page.getCurrPage() + ", page_count " + page.getPageCount()
                            + ", total_rows " + page.getTotalRows() + "):");
                    dataSet = page.getData();
                } else {
                    System.out.println(name + ":");
                }
                for (Object row : (List<?>) dataSet) {
                    System.out.println("  " + row);
                }
            }
        } catch (GatewayClientException ex) {
            System.out.println("GatewayClientException " + ex.getErrorNo() + ": " + ex.getMessage());
            status = 1;
        } catch (Exception ex) {
            System.out.println("call failed: " + ex.getMessage());
            status = 1;
        }
        // GateWayListener's monitoring threads never end on their own
        System.exit(status);
    }
}
