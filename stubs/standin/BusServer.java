package standin;

import com.jalvirex.base.config.Configuration;
import com.jalvirex.base.util.JsonHelper;
import com.jalvirex.base.util.StringHelper;
import com.jalvirex.base.util.security.AES;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the back-end bus servers, on 127.0.0.1, for trying and testing the client. It holds
 * no data: every call is answered by the handler, by default an echo of what was sent.
 * <ul>
 * <li>TCP port: the line protocol of the TBASClient and ASClient stand-ins, many calls a connection,
 * many connections at once.</li>
 * <li>HTTP port: a GET anywhere answers 200 (the scan probe); a POST to httpBus.requestAddr takes
 * funcno, branchno, encrypt and param as BusClientV3 sends them and answers in the JSON shape that
 * BusClientV3 reads; any other POST answers 404.</li>
 * </ul>
 * Usage: BusServer [tcpPort [httpPort]], by default 9101 and 9102.
 */
public class BusServer {

    /**
     * Takes a request {"branch","funcno","fields","values"} (over HTTP also "encrypt") and gives the
     * reply {"error_no","error_info","datasets":[{"name","fields","rows"}]}. Tests may set another.
     */
    public volatile Function<Map<String, Object>, Map<String, Object>> handler = BusServer::echo;

    private final ServerSocket serverSocket;

    public BusServer(int tcpPort, int httpPort) throws IOException {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        serverSocket = new ServerSocket(tcpPort, 50, loopback);
        // the HTTP server writes a reply's head and body apart: without no-delay, each call on a
        // kept-alive connection waits for the client's delayed ACK
        System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        httpServer.createContext("/", this::serveHttp);
        httpServer.start();
        daemon(this::acceptLoop).start();
    }

    public static void main(String[] args) throws Exception {
        int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 9101;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 9102;
        new BusServer(tcpPort, httpPort);
        System.out.println("stand-in bus server: TCP 127.0.0.1:" + tcpPort + ", HTTP 127.0.0.1:" + httpPort);
        Thread.currentThread().join();
    }

    /**
     * error_no 0 and one data set "DataSet0" whose one row holds the sent fields with their values,
     * plus funcno and branchno.
     */
    public static Map<String, Object> echo(Map<String, Object> request) {
        List<Object> fields = new ArrayList<Object>((List<?>) request.get("fields"));
        List<Object> row = new ArrayList<Object>((List<?>) request.get("values"));
        fields.add("funcno");
        row.add(request.get("funcno"));
        fields.add("branchno");
        row.add(request.get("branch"));
        return reply(0, "", dataSet("DataSet0", fields, Collections.<Object>singletonList(row)));
    }

    @SafeVarargs
    public static Map<String, Object> reply(int errorNo, String errorInfo, Map<String, Object>... dataSets) {
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("error_no", errorNo);
        reply.put("error_info", errorInfo);
        List<Object> sets = new ArrayList<Object>();
        Collections.addAll(sets, dataSets);
        reply.put("datasets", sets);
        return reply;
    }

    public static Map<String, Object> dataSet(String name, List<?> fields, List<?> rows) {
        Map<String, Object> dataSet = new LinkedHashMap<String, Object>();
        dataSet.put("name", name);
        dataSet.put("fields", fields);
        dataSet.put("rows", rows);
        return dataSet;
    }

    private static Thread daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        return thread;
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket socket = serverSocket.accept();
                daemon(() -> serveTcp(socket)).start();
            } catch (IOException ex) {
                return;
            }
        }
    }

    private void serveTcp(Socket socket) {
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                Map<String, Object> reply;
                try {
                    reply = handler.apply((Map<String, Object>) JsonHelper.getObjectByJSON(line));
                } catch (RuntimeException ex) {
                    reply = reply(-1, String.valueOf(ex));
                }
                out.write(JsonHelper.getJSONString(reply) + "\n");
                out.flush();
            }
        } catch (IOException ex) {
            // the client went away, or sent a line that is not JSON (an HTTP probe, say)
        }
    }

    private void serveHttp(HttpExchange exchange) throws IOException {
        int status = 200;
        String body = "";
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                if (exchange.getRequestURI().getPath().equals(Configuration.getString("httpBus.requestAddr"))) {
                    body = JsonHelper.getJSONString(toHttpReply(handler.apply(fromForm(readAll(exchange.getRequestBody())))));
                } else {
                    status = 404;
                }
            }
        } catch (Exception ex) {
            status = 500;
            body = String.valueOf(ex);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Undoes BusClientV3's encoding: form value, AES with httpBus.encryptKey when encrypt=1, Base64,
     * JSON.
     */
    private static Map<String, Object> fromForm(String form) throws Exception {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : StringHelper.split(form, "&")) {
            int eq = pair.indexOf('=');
            params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String param = params.get("param");
        if ("1".equals(params.get("encrypt"))) {
            String key = Configuration.getString("httpBus.encryptKey");
            param = (StringHelper.isNotEmpty(key) ? new AES(key) : new AES()).decrypt(param, "UTF-8");
        }
        String json = new String(Base64.getDecoder().decode(param), StandardCharsets.UTF_8);
        Map<String, Object> sent = (Map<String, Object>) JsonHelper.getObjectByJSON(json);
        Map<String, Object> request = new HashMap<String, Object>();
        request.put("branch", Integer.parseInt(params.get("branchno")));
        request.put("funcno", Integer.parseInt(params.get("funcno")));
        request.put("encrypt", params.get("encrypt"));
        request.put("fields", new ArrayList<Object>(sent.keySet()));
        request.put("values", new ArrayList<Object>(sent.values()));
        return request;
    }

    /**
     * {"error_no","error_info","dsName":[names], name:[{field:value},..], ..}
     */
    private static Map<String, Object> toHttpReply(Map<String, Object> reply) {
        Map<String, Object> http = new LinkedHashMap<String, Object>();
        http.put("error_no", reply.get("error_no"));
        http.put("error_info", reply.get("error_info"));
        List<Object> dsNames = new ArrayList<Object>();
        http.put("dsName", dsNames);
        for (Map<String, Object> dataSet : (List<Map<String, Object>>) reply.get("datasets")) {
            List<?> fields = (List<?>) dataSet.get("fields");
            List<Object> rows = new ArrayList<Object>();
            for (List<?> values : (List<List<?>>) dataSet.get("rows")) {
                Map<Object, Object> row = new LinkedHashMap<Object, Object>();
                for (int i = 0; i < fields.size(); i++) {
                    row.put(fields.get(i), values.get(i));
                }
                rows.add(row);
            }
            dsNames.add(dataSet.get("name"));
            http.put(String.valueOf(dataSet.get("name")), rows);
        }
        return http;
    }
}
