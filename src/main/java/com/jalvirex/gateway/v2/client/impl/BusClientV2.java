/*
 * Sends a request over a TBASClient that comes either from a pool or from a fresh connection,
 * depending on the server's mode, and turns the reply into a Result, merging paired paged data
 * sets into DBPage objects. getClient chooses between getPoolClient and getAsClient. invoke fills
 * the packet, calls the server, reads every data set into a temporary map, then moves each one
 * into the Result. close looks up the same mode by server name and either only closes a pooled
 * client or fully tears down a direct one. getBranch derives the header branch from the function
 * number when no positive branch is set.
 */
package com.jalvirex.gateway.v2.client.impl;

import com.jalvirex.base.config.Configuration;
import com.jalvirex.base.jdbc.DBPage;
import com.jalvirex.base.jdbc.DataRow;
import com.jalvirex.base.util.ConvertHelper;
import com.jalvirex.base.util.RandomHelper;
import com.jalvirex.base.util.StringHelper;
import com.jalvirex.gateway.v2.client.BusClient;
import com.jalvirex.gateway.v2.client.GateWayManager;
import com.jalvirex.gateway.v2.client.NetAddress;
import com.jalvirex.gateway.v2.client.Server;
import com.jalvirex.gateway.v2.constants.GatewayConstants;
import com.jalvirex.gateway.v2.pool.BusPool;
import com.jalvirex.gateway.v2.result.Result;
import com.jalvirex.tbascli.TBASClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * tbas总线客户端实现类
 */
public class BusClientV2 implements BusClient{

	private static Logger logger = Logger.getLogger(BusClientV2.class);

	/**
	 * Zero or below means getBranch derives the branch from the function number.
	 */
	private int branch = 0;

	String serverName = "";
	
	@Override
	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	@Override
	public void setBranch(int branch) {
		this.branch = branch;
	}

	/**
	 * 获取TBAS客户端
	 * @return TBAS客户端
	 */
	private TBASClient getClient()throws Exception {

		/** 获取服务器 */
		Server server = GateWayManager.getServer(serverName);
		
		// Only a missing server is checked here; a missing address is handled in getAsClient.
		if (server == null) {
			throw new Exception("获取服务器失败，失败原因：未获取到可用的连接");
		}
		/** 判断是否采用池机制 */
		if (GatewayConstants.INVOKE_MODE_LONG == server.getMode()) {
			//获取池客户端
			return getPoolClient(server);
		} else {
			//获取as客户端
			return getAsClient(server);
		}
	}
	
	/**
	 * 获取连接池客户端
	 * @param server 服务器配置对象
	 * @return 连接池客户端
	 */
	private TBASClient  getPoolClient(Server server)throws Exception {
		// The pool is the one the server recommends, so the connection and its settings come from
		// the pool, not from getAsClient.
		BusPool busPool = server.getRmdASPool();
		return busPool.getClient();
	}

	/**
	 * 获取as客户端
	 * @param server 服务器配置对象
	 * @return as客户端
	 */
	private TBASClient getAsClient(Server server)throws Exception {

		TBASClient client = null;

		NetAddress netAddress = server.getRmdServer();

		if (netAddress == null) {
			throw new Exception("获取服务器失败，失败原因：未获取到可用的连接");
		} else {
			try {
				client = new TBASClient();
			} catch (Throwable t) {
				logger.error("创建TBAS连接失败，失败原因："+t.getMessage());
				throw new Exception(t);
			}

		}
		
		/** 配置客户端参数 */
		client.setConnect(netAddress.getIP(), netAddress.getPort());
		
		// connect reports failure as false rather than an exception, so it is turned into one
		// here.
		boolean isConnect = client.connect();
		
		if( !isConnect ) {
			throw new Exception("获取服务器失败，失败原因：服务器【"+serverName+"】创建连接【"+netAddress.getIP()+":"+netAddress.getPort()+"】失败");
		}
		
		/** 设置recv等待时间 */
		int recvTimeout = server.getRecvTimeout();
		// A zero or negative timeout leaves the client's own default in place.
		if( recvTimeout>0 ){
			client.setRecvTimeout(recvTimeout);
		}
		
		/** 配置服务器key */
		String key = server.getKey();
		// The key is applied only when the server has a non-empty key configured.
		if (StringHelper.isNotEmpty(key)) {
			client.setKey(key);
		}

		return client;
	}

	/**
	 * 调用总线接口
	 * @param funcNo 功能号
	 * @param paraMap 入参
	 * @return Result结果集
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Result invoke(int funcNo, Map paraMap)throws Exception {

		Result result = new Result();
		int senderId = ConvertHelper.strToInt(RandomHelper.getRandomStr(4));  //获取发送ID
		

		TBASClient client = null;	 //连接客户端
		Map<String,List> results = null; //存放返回值的map
		List dataList = null;             
		List resultData = null;
		// Holds the one-row page-info data set while it is being turned into a DBPage.
		List pageList = null;             //获取分页对象滴中间变量
		
		String pageDsName = "";
		String[] dsNameArr = null;
		DataRow pageData = null;
		ArrayList<String> pageDsNameArr = null;
		
		String errInfo = "";
		
		
			try {
				//获取客户端对象
				client = getClient();
				
				// The pack is freed before the header is set, so the request starts from an empty
				// pack.
				if (client == null) {
					throw new Exception("未获取到可用的连接，请检查后端服务是否可用");
				}
				//释放包 
				client.freePack();
				//刷包
				client.setHead(getBranch(funcNo), funcNo);
				//设置入参个数及类型
				client.setRange(paraMap.size(), 1);
				//设置流水id
				client.setSenderId(senderId);
				
				//循环设置字段名
				Object[] itemNameArray = paraMap.keySet().toArray();
				for (int i = 0; i < itemNameArray.length; i++) {
					// Keys must be Strings; values are converted with String.valueOf, so a null
					// value is sent as "null".
					String name = (String) itemNameArray[i];
					client.addField(name);
				}
				
				//循环设置值
				for (int i = 0; i < itemNameArray.length; i++) {
					String value = String.valueOf(paraMap.get(itemNameArray[i]));
					client.addValue(value);
				}
				
				//获取调用方法前时间(毫秒)
				long t1 = System.currentTimeMillis();
				
				//调用tbas方法
				client.callServer();
				//获取错误吗
				int errNo = client.getErrorNo();
				//获取错误信息
				errInfo = client.getErrorMsg();
				
				result.setErr_no(errNo);
				result.setErr_info(errInfo);
				
				// A negative error number means failure; otherwise every data set is read.
				if(client.getErrorNo()>=0) {
					
					results = new HashMap<String, List>();
					
					//获取结果集的数量
					int dsCount = client.getDataSetCount();
					// Keeps the data set names in reply order for the second pass below.
					dsNameArr = new String[dsCount];
					
					//存放分页结果集名称
					pageDsNameArr =  new ArrayList<String>();
					
					//循环使用结果集
					for (int m = 0; m < dsCount; m++) {
						
						//创建数据接收对象
						dataList = new ArrayList();
						//设置使用到哪号结果集
						client.setCurDataSet(m);
						//获取字段数目
						int fieldCount = client.getFieldCount();
						//获取记录数目
						client.getRecordCount();

						//结果集名称
						String name = client.getDataSetName();
						
						dsNameArr[m] = name;
						
						//fieldNameArray存储字段名称
						String[] fieldNameArray = new String[fieldCount];

						for (int i = 0; i < fieldCount; i++) {
							fieldNameArray[i] = client.getFieldName((short) i);
						}

						while (client.next()) {
							DataRow rowMap = new DataRow();
							
							for (int i = 0; i < fieldNameArray.length; i++) {
								String field = fieldNameArray[i];
								String value = client.fieldByName(field);
								
								rowMap.set(field.trim(), value);
							}
							
							dataList.add(rowMap);
						}

						// Data sets are staged by name; a later set with the same name replaces
						// the earlier one.
						results.put(name, dataList);
						
						List tempFieldNameArray = Arrays.asList(fieldNameArray);
						
						// A set holding all three paging fields marks a paged pair; its name minus
						// the last character is the pair prefix, for example "list1" gives "list".
						if(tempFieldNameArray.contains("curr_page") && tempFieldNameArray.contains("page_count") && tempFieldNameArray.contains("total_rows")){
							pageDsNameArr.add(name.substring(0, name.length() - 1));
						}
						tempFieldNameArray=null;
					}
					
					// Second pass: each name is either part of a paged pair or is moved over
					// unchanged.
					for(int i=0;i<dsNameArr.length;i++) {
						pageDsName = dsNameArr[i];
						pageDsName = dsNameArr[i].substring(0, pageDsName.length()-1);
						
						if(pageDsNameArr.contains(pageDsName)) {
							
							// Once the pair has been stored under its prefix, the second member of
							// the pair finds the prefix in the Result and is skipped.
							if (!result.getDsNameArr().contains(pageDsName)) {
								resultData = results.remove(pageDsName+"0");
								pageList = results.remove(pageDsName+"1");
								
								// If either half is missing or the page info has no row, the
								// halves there are stay plain data sets under their own names.
								if(resultData != null && pageList != null && pageList.size() > 0){
									
									// Only the first row of the page-info set is read for
									// curr_page, page_count and total_rows.
									pageData = (DataRow)pageList.get(0);
									int curr_page = pageData.getInt("curr_page");
									int page_count = pageData.getInt("page_count");
									int total_rows = pageData.getInt("total_rows");
									
									DBPage dbPage = new DBPage(curr_page,page_count);
									dbPage.setData(resultData);
									dbPage.setTotalRows(total_rows);
									
									// Example: "list0" with 20 rows and "list1" with curr_page 2,
									// page_count 5, total_rows 93 become a single DBPage under
									// "list".
									result.setResult(pageDsName, dbPage);
								} else {
									if (resultData != null) {
										result.setResult(pageDsName+"0", resultData);
									}
									if (pageList != null) {
										result.setResult(pageDsName+"1", pageList);
									}
								}
							}
						}else{
							// Non-paged sets go into the Result under their own reply names.
							resultData = results.remove(dsNameArr[i]);
							result.setResult(dsNameArr[i], resultData);
						}
					}
					
				} else {
					//记录错误信息
					logger.info("功能号【"+funcNo+"】接口调用出错，错误代码"+errNo+"，错误消息："+errInfo);
				}
				
				//计时
				long t2 = System.currentTimeMillis();
				
				/** 输出功能调用时间 */
				int invokeTime = Configuration.getInt("system.invokeMaxTime", 60); //获取配置文件中的时间值
				// Whole seconds are compared with system.invokeMaxTime (default 60): 61500 ms
				// gives 61, which is logged at info level, while 60999 ms gives 60, which is
				// logged only at debug level.
				if( ((t2-t1)/1000) > invokeTime ){
					 logger.info("功能号【"+funcNo+"】接口调用时间："+(t2-t1)+"毫秒");
				} else {
					 logger.debug("功能号【"+funcNo+"】接口调用时间："+(t2-t1)+"毫秒");
				}

			} finally {
				
				// The staging collections are cleared on every exit, including after an exception.
				if (pageDsNameArr != null) {
					pageDsNameArr.clear();
					pageDsNameArr = null;
				}

				if (results != null) {
					results.clear();
					results = null;
				}
				
				// 关闭客户端
				close(client);
			}
		return result;
	}

	/**
	 * 获取分支号
	 * @param funNoAndTradeType 功能号(包括交易类型)
	 * @return 分支号
	 */
	private int getBranch(int funNoAndTradeType){
		//默认采用公用标签的配置
		int branch = this.branch;
		// Example: with branch 0, function number 123456 gives branch 1234, while 123 is shorter
		// than four digits and keeps 0.
		if (branch <= 0) {
			String temp = String.valueOf(funNoAndTradeType);
			if (temp.length() >= 4) {
				//分支号默认获取第一个字符至第四个字符的值
				branch = Integer.parseInt(temp.substring(0, 4));
			}
		}
		return branch;
	}

	/**
	 * 关闭客户端连接
	 * @param client
	 */
	private void close(TBASClient client) {
		if (client != null) {
			// A pooled client is only closed; a direct client is also freed and disconnected
			// first.
			if( GatewayConstants.INVOKE_MODE_LONG==GateWayManager.getMode(serverName) ) {
				client.close();
			} else {
				//释放包
				client.freePack();
				//断开连接
				client.disConnect();
				// 关闭客户端
				client.close();
				client = null;
			}
		}
	}
}
