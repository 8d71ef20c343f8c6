/*
 * Sends one request through a new TBASClient to the address GateWayManager recommends for the
 * configured server name, and turns each data set of the reply into a list of DataRow objects
 * inside a Result. invoke fills the request in a fixed order: the header with branch 1 and the
 * function number, the parameter count, a random sender id, all field names, then all values, then
 * callServer. The error number and message are copied to the Result on every completed call, but
 * data sets are read only when the error number is zero or more. Each call opens its own
 * connection and tears it down in finally.
 */
package com.jalvirex.gateway.v2.client.impl;

import com.jalvirex.base.jdbc.DataRow;
import com.jalvirex.base.util.ConvertHelper;
import com.jalvirex.base.util.RandomHelper;
import com.jalvirex.gateway.v2.client.BusClient;
import com.jalvirex.gateway.v2.client.GateWayManager;
import com.jalvirex.gateway.v2.client.NetAddress;
import com.jalvirex.gateway.v2.client.Server;
import com.jalvirex.gateway.v2.result.Result;
import com.jalvirex.tbascli.TBASClient;

import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

public class BusClientDebug implements BusClient{
	
	private static Logger logger = Logger.getLogger(BusClientDebug.class);
	
	/**
	 * Lookup key for GateWayManager.getServer; it stays empty until setServerName is called.
	 */
	String serverName = "";
	
	/**
	 * The argument is not stored; invoke always sends branch 1.
	 */
	@Override
	public void setBranch(int branch) {
		
	}

	@Override
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	@Override
	public Result invoke(int funcNo, Map paraMap)throws Exception {
		Result result = new Result();
		
		TBASClient client = null;	//连接客户端
		
		int branch = 1;      //分支号
		// A random 4-character string run through ConvertHelper.strToInt gives the sender id
		// placed on this request.
		int senderId = ConvertHelper.strToInt(RandomHelper.getRandomStr(4));  //获取发送ID
		
		client = new TBASClient();
		
		Server server = GateWayManager.getServer(serverName);
		
		NetAddress netAddress = server.getRmdServer();
		
		// With no recommended address the call stops here, before any connect is tried.
		if( netAddress == null ){
			throw new Exception("获取服务器失败，失败原因：未获取到可用的连接");
		}
		//设置服务器相关属性
		client.setConnect(netAddress.getIP(), netAddress.getPort());
		//设置获取结果集最大等待时间
		client.setRecvTimeout( 100000 );
		
		// Everything from connect on runs inside try, so the pack is freed and the connection closed
		// even when the connect or the call throws.
		try {
			//连接服务器
			client.connect();
			long start = System.currentTimeMillis();
			//刷包设置功能号等
			client.setHead(branch, funcNo);
			//设置输入参数的个数和类型
			client.setRange(paraMap.size(), 1);
			//设置发起者ID
			client.setSenderId(senderId);
			
			//首先设置各个字段名称
			Object[] itemNameArray = paraMap.keySet().toArray();
			// Names and values are added in two separate passes over the same key array, so value
			// i always belongs to field i.
			for(int i = 0; i < itemNameArray.length; i++) {
				String name = (String)itemNameArray[i];
				
				client.addField(name);
			}
			//然后设置各个字段对应的值
			for(int i = 0; i < itemNameArray.length; i++) {
				// Every parameter value must be a String, or this cast throws ClassCastException.
				String value = (String)paraMap.get(itemNameArray[i]);
				client.addValue(value);
			}
			//方法调用
			client.callServer();
			//获取错误号
			int errNo = client.getErrorNo();
			String errInfo = client.getErrorMsg();
			result.setErr_no(errNo);
			result.setErr_info(errInfo);
			
			// A negative error number counts as failure; zero and above count as success and the
			// data sets are read.
			if(client.getErrorNo()>=0) {
				//获取结果集的数量
				int dsCount = client.getDataSetCount();
				result.setDataSetNum(dsCount);
				result.setFirstDataSetName(client.getDataSetName());
				//创建对象列表
				ArrayList dataList = null;
				//循环使用结果集
				for(int m = 0; m < dsCount; m++) {
					//创建数据接收对象
					dataList = new ArrayList();
					//设置使用到哪号结果集
					client.setCurDataSet(m);
					//获取字段数目
					int fieldNum = client.getFieldCount();
					//获取记录数目
					client.getRecordCount();
					//结果集名称
					String name = client.getDataSetName();
					
					//fieldNameArray存储字段名称
					String[] fieldNameArray = new String[fieldNum];
					
					// Field names are read once per data set and then reused for every row of it.
					for(int i = 0; i < fieldNum; i++) {
						fieldNameArray[i] =client.getFieldName((short)i);
					}
					
					// next() moves to the following row and returns false after the last one,
					// which ends the loop.
					while(client.next()){
						DataRow rowMap = new DataRow();
						for(int i = 0; i < fieldNameArray.length; i++) {
							String field = fieldNameArray[i];
							String value  =client.fieldByName(field);
							
							// The row key is the trimmed name, while the value lookup uses the
							// untrimmed one.
							rowMap.set(field.trim(), value);
						}
						dataList.add(rowMap);
					}
					
					result.setResult(name, dataList);
					
				}
				
			} else {
				//记录错误信息
				logger.info("功能号【"+funcNo+"】接口调用出错，错误代码"+errNo+"，错误消息："+errInfo);
			}
			// The elapsed time is logged at info level on both the success and the error path.
			logger.info("功能号【"+funcNo+"】接口调用时间："+(System.currentTimeMillis()-start)+"毫秒");
		} finally{
			if(client != null) {
				//释放包
				client.freePack();
				//关闭连接
				client.disConnect();
				//关闭客户端连接
				client.close();
			}
		}
		
		
		return result;
	}
	
	
	public static  void main(String[] args){
	}

}
