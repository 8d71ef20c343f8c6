/*
 * Looks up a server by name, connects a new ASClient to its recommended address, sends the
 * parameters as field names followed by values, and copies the error info and every reply row into
 * a Result. getASClient does the lookup and the connect, and invoke does the packing, the call and
 * the reading. The connection is closed in finally, whether or not the call throws.
 */
package com.jalvirex.gateway.v2.client.impl;

import com.jalvirex.base.ASClient;
import com.jalvirex.base.jdbc.DataRow;
import com.jalvirex.gateway.v2.client.BusClient;
import com.jalvirex.gateway.v2.client.GateWayManager;
import com.jalvirex.gateway.v2.client.NetAddress;
import com.jalvirex.gateway.v2.client.Server;
import com.jalvirex.gateway.v2.result.Result;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * BusClient over ASClient that opens one new connection per call and always reads the reply as a
 * single data set.
 */
public class BusClientV1 implements BusClient{
	
	private static Logger logger = Logger.getLogger(BusClientV1.class);
	
	/**
	 * Header branch for every request, and also the last fallback function number when invoke gets
	 * 0.
	 */
	private int branch = 100;
	
	/**
	 * Fallback function number tried first when invoke is passed 0.
	 */
	private int comFunNo = 0;
	
	private String serverName = "";
	
	@Override
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	@Override
	public void setBranch(int branch) {
		this.branch = branch;
	}

	/**
	 * Throws when the server name is unknown or it has no usable address; otherwise returns an
	 * already connected client.
	 */
	private ASClient getASClient()throws Exception {
		
		String ip = "";
		int port = 0;
		ASClient client = null;
		
		Server server = GateWayManager.getServer(serverName);
		
		if(server == null ){
			logger.error("获取服务器失败，失败原因：服务器【"+serverName+"】不存在");
			throw new Exception("获取服务器失败，失败原因：服务器【"+serverName+"】不存在");
		}
		
		NetAddress netAddress = server.getRmdServer();
		if( netAddress != null ){
			ip = netAddress.getIP();
			port = netAddress.getPort();
		}else{
			logger.error("获取服务器失败，失败原因：未获取到可用的连接");
			throw new Exception("获取服务器失败，失败原因：未获取到可用的连接");
		}
		
		client = new ASClient();
		client.setConnect(ip, port);
		
		client.connect();
		return client;
	}
	
	
	@Override
	public Result invoke(int funcNo,Map paraMap)throws Exception {
		
		Result result = new Result();
		
		ASClient client = null;
		
		try{
			client =getASClient();	
			//如果功能号为零，则获取公共功能号，如果公共功能号为零，则取得分支号
			if (0 == funcNo) {
				funcNo = comFunNo;
			}
			// Example: funcNo 0, comFunNo 0 and branch 100 give the header (100, 100).
			if(0 == funcNo) {
				funcNo = branch;
			}
			//设置包头
			client.setHead(branch, funcNo);
			client.setRange(paraMap.size());
			
			
			//首先设置各个字段名称
			Object[] itemNameArray = paraMap.keySet().toArray();
			for(int i=0;i<itemNameArray.length;i++){
				// String.valueOf lets keys of any type through; a null value below is sent as the
				// text "null".
				String name=String.valueOf(itemNameArray[i]);
				client.addField(name);
			}
			
			//然后设置各个字段对应的值
			for(int i = 0; i < itemNameArray.length; i++) {
				String value = String.valueOf(paraMap.get(itemNameArray[i]));
				
				client.addValue(value);
			}
			
			//调用方法
			client.sendReceive();
			
			//取得错误代号
			int errorNo = client.getErrorNo();
			//取得错误信息
			String errorMsg = client.getErrorMsg();
			
			result.setErr_no(errorNo);
			result.setErr_info(errorMsg);
			
			// A nonzero error is only logged; the reply rows are still read below.
			if(errorNo != 0) {
				logger.error("功能号【"+funcNo+"】接口调用出错，错误代码"+errorNo+"，错误消息："+errorMsg);
			}
			
			// The reply is always treated as exactly one data set, stored under DataSet0.
			int dsCount = 1;
			result.setDataSetNum(dsCount);
			String dataSetName = "DataSet0";
			result.setFirstDataSetName(dataSetName);
			
			ArrayList<DataRow> list = new ArrayList();
			
			//获取字段的数量
			int fieldNum = client.getFieldNum();
			ArrayList fieldList = new ArrayList();
			for(int i=0;i<fieldNum;i++){
				fieldList.add(client.getFieldName((short)i));
			}
			//循环从客户端获取结果 , 首先调用next方法来取值,若正确取得则返回true，否则返回false
			while(client.next()){
				DataRow data = new DataRow();
				for(int i=0;i<fieldList.size();i++){
					String name=String.valueOf(fieldList.get(i));
					//根据字段名获取值
					String value = client.fieldByName(name);
					data.put(name.trim(), value);
				}
				list.add(data);
			}
			result.setResult(dataSetName, list);
		} finally {
			// Disconnects only when getASClient returned a client; failures inside it leave client
			// null.
			if(client != null) {
				//断开连接
				client.disConnect();
				client = null;
			}
		}
		return result;
	}
}
