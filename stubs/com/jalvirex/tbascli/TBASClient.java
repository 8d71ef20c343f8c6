package com.jalvirex.tbascli;

import com.jalvirex.base.util.JsonHelper;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the TBAS bus client: a TCP client of the stand-in protocol. One connection carries
 * any number of calls, one JSON object a line each way:
 * request {"branch","funcno","senderid","key","fields":[..],"values":[..]},
 * reply {"error_no","error_info","datasets":[{"name","fields":[..],"rows":[[..],..]}]}.
 */
public class TBASClient {

    private static final int CONNECT_TIMEOUT = 10000;

    private String host;

    private int port;

    private int recvTimeout = 0;

    private String key = "";

    private int branch;

    private int funcNo;

    private int senderId;

    private List<String> fields = new ArrayList<String>();

    private List<String> values = new ArrayList<String>();

    private Socket socket;

    private BufferedReader reader;

    private Writer writer;

    private int errorNo;

    private String errorMsg = "";

    private List<Map> dataSets = Collections.emptyList();

    private int curDataSet = 0;

    private int curRow = -1;

    public void setConnect(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * @return false when the connection can't be made
     */
    public boolean connect() {
        disConnect();
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            socket.setSoTimeout(recvTimeout);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            return true;
        } catch (IOException ex) {
            disConnect();
            return false;
        }
    }

    /**
     * The socket's read timeout in milliseconds; 0 waits without end.
     */
    public void setRecvTimeout(int recvTimeout) {
        this.recvTimeout = recvTimeout;
        try {
            if (socket != null) {
                socket.setSoTimeout(recvTimeout);
            }
        } catch (IOException ex) {
            disConnect();
        }
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Starts a new request for the given branch and function number.
     */
    public void setHead(int branch, int funcNo) {
        this.branch = branch;
        this.funcNo = funcNo;
        fields.clear();
        values.clear();
    }

    /**
     * The protocol's lists carry their own length, so the declared count and type are not sent.
     */
    public void setRange(int count, int type) {
    }

    public void setSenderId(int senderId) {
        this.senderId = senderId;
    }

    public void addField(String name) {
        fields.add(name);
    }

    public void addValue(String value) {
        values.add(value);
    }

    /**
     * Sends the request and reads the reply; connects first when not connected.
     */
    public void callServer() throws IOException {
        if (socket == null && !connect()) {
            throw new IOException("连接服务器[" + host + ":" + port + "]失败");
        }
        Map<String, Object> request = new LinkedHashMap<String, Object>();
        request.put("branch", branch);
        request.put("funcno", funcNo);
        request.put("senderid", senderId);
        request.put("key", key);
        request.put("fields", fields);
        request.put("values", values);
        writer.write(JsonHelper.getJSONString(request) + "\n");
        writer.flush();
        String line = reader.readLine();
        if (line == null) {
            throw new EOFException("服务器[" + host + ":" + port + "]已断开连接");
        }
        Map reply = (Map) JsonHelper.getObjectByJSON(line);
        errorNo = ((Number) reply.get("error_no")).intValue();
        errorMsg = String.valueOf(reply.get("error_info"));
        List<Map> sets = (List<Map>) reply.get("datasets");
        dataSets = (sets == null) ? Collections.<Map>emptyList() : sets;
        setCurDataSet(0);
    }

    public int getErrorNo() {
        return errorNo;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getDataSetCount() {
        return dataSets.size();
    }

    public void setCurDataSet(int index) {
        curDataSet = index;
        curRow = -1;
    }

    private List<String> curFields() {
        return (curDataSet < dataSets.size()) ? (List<String>) dataSets.get(curDataSet).get("fields") : Collections.<String>emptyList();
    }

    private List<List> curRows() {
        return (curDataSet < dataSets.size()) ? (List<List>) dataSets.get(curDataSet).get("rows") : Collections.<List>emptyList();
    }

    /**
     * The current data set's name, or "" when the reply has none.
     */
    public String getDataSetName() {
        return (curDataSet < dataSets.size()) ? String.valueOf(dataSets.get(curDataSet).get("name")) : "";
    }

    public int getFieldCount() {
        return curFields().size();
    }

    public int getRecordCount() {
        return curRows().size();
    }

    public String getFieldName(short index) {
        return curFields().get(index);
    }

    /**
     * Moves to the next row of the current data set.
     */
    public boolean next() {
        if (curRow + 1 < getRecordCount()) {
            curRow++;
            return true;
        }
        return false;
    }

    /**
     * The current row's value of the field, or null when the data set has no such field.
     */
    public String fieldByName(String name) {
        int index = curFields().indexOf(name);
        if (index < 0 || curRow < 0) {
            return null;
        }
        Object value = curRows().get(curRow).get(index);
        return (value == null) ? null : value.toString();
    }

    /**
     * Drops the request and the last reply.
     */
    public void freePack() {
        fields.clear();
        values.clear();
        dataSets = Collections.emptyList();
        setCurDataSet(0);
    }

    public void disConnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {}
        }
        socket = null;
        reader = null;
        writer = null;
    }

    public void close() {
        disConnect();
    }
}
