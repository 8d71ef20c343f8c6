/*
 * Sends a numbered gateway function call as an HTTP POST and turns the JSON reply into a Result.
 * invoke picks an address from the server named by serverName, builds the URL and form body, and
 * passes them to getURLContent, which returns the raw reply text. processResult then copies
 * error_no and error_info and converts each named dataset either into a list of DataRow or, for
 * paired pages, into a DBPage. Transport and parsing failures come back as error Results; only a
 * missing server or address is thrown.
 */
package com.jalvirex.gateway.v2.client.impl;

import com.jalvirex.base.config.Configuration;
import com.jalvirex.base.jdbc.DBPage;
import com.jalvirex.base.jdbc.DataRow;
import com.jalvirex.base.util.Base64Helper;
import com.jalvirex.base.util.JsonHelper;
import com.jalvirex.base.util.MapHelper;
import com.jalvirex.base.util.StringHelper;
import com.jalvirex.base.util.security.AES;
import com.jalvirex.gateway.v2.client.BusClient;
import com.jalvirex.gateway.v2.client.GateWayManager;
import com.jalvirex.gateway.v2.client.NetAddress;
import com.jalvirex.gateway.v2.client.Server;
import com.jalvirex.gateway.v2.exception.GatewayClientException;
import com.jalvirex.gateway.v2.result.Result;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class BusClientV3 implements BusClient {

	private static Logger logger = Logger.getLogger(BusClientV3.class);

	/**
	 * Holds function numbers as strings, filled once by the static block from a "|"-separated
	 * configuration value; invoke checks funcNo + "" against it.
	 */
	private static Set ENCRYPT_PARAM_FUNCNO = new HashSet();

	//分支号
	private int branch = 0;

	/**
	 * Passed to GateWayManager.getServer on every invoke, so it should be set through
	 * setServerName before calling.
	 */
	String serverName = "";

	static {
		String encryptParamFuncnos = Configuration.getString("httpBus.encryptParam");
		String temp[] = StringHelper.split(encryptParamFuncnos, "|");
		for (int i = 0; i < temp.length; i++) {
			ENCRYPT_PARAM_FUNCNO.add(temp[i]);
		}
	}

	/**
	 * The parameters go through JSON, then Base64, then optional AES, then URL encoding. A failure
	 * after the request is built becomes a Result with an error number instead of an exception.
	 */
	public Result invoke(int funcNo, Map paraMap) throws Exception {
		//获取服务器
		Server server = GateWayManager.getServer(serverName);
		if (server == null) {
			throw new Exception("获取服务器失败，失败原因：未获取到可用的连接");
		}
		NetAddress netAddress = server.getRmdServer();
		if (netAddress == null) {
			//没有可用连接
			logger.error("获取服务器失败，失败原因：未获取到可用的连接");
			throw new Exception("获取服务器失败，失败原因：未获取到可用的连接");
		}

		//请求地址路径，拼接在IP和端口之后
		String requestAddr = server.getHttpRequestAddr();
		// Falls back to the global request path when the server defines none.
		if (StringHelper.isEmpty(requestAddr)) {
			requestAddr = Configuration.getString("httpBus.requestAddr");
		}

		//拼接请求地址
		String ip = netAddress.getIP();
		int port = netAddress.getPort();
		String urlPath = "";
		if (port == 80) {
			urlPath = "http://" + ip + requestAddr;
		} else if (port == 443) {
			urlPath = "https://" + ip + requestAddr;
		} else {
			urlPath = "http://" + ip + ":" + port + requestAddr;
		}

		//参数转换成JSON
		String paramJson = JsonHelper.getJSONString(paraMap);
		//再base64转码
		paramJson = Base64Helper.encode(paramJson);
		//判断功能号是否需要加密参数
		String encrypt = "0";
		// Encryption runs on the Base64 text, and encrypt=1 tells the server to reverse it.
		// Without a configured key the AES no-argument constructor is used.
		if (ENCRYPT_PARAM_FUNCNO.contains(funcNo + "")) {
			//数据加密
			//获取加密密钥
			String key = Configuration.getString("httpBus.encryptKey");
			AES aes = null;
			if (StringHelper.isNotEmpty(key)) {
				aes = new AES(key);
			} else {
				aes = new AES();
			}
			paramJson = aes.encrypt(paramJson, "UTF-8");
			encrypt = "1";
		}

		// URL encoding comes last so characters such as '+', '/' and '=' from Base64 or ciphertext
		// survive the form body.
		paramJson = URLEncoder.encode(paramJson, "UTF-8");

		//拼接请求参数
		String requestData = "";
		requestData += "funcno=" + funcNo;
		requestData += "&branchno=" + branch;
		requestData += "&encrypt=" + encrypt;
		requestData += "&param=" + paramJson;

		//读取服务器返回超时时间
		int recvTimeout = server.getRecvTimeout();
		// A zero or negative receive timeout becomes 60000 ms.
		if (recvTimeout <= 0) {
			recvTimeout = 60000;
		}

		Result result = null;
		try {
			String resultContent = getURLContent(urlPath, requestData, "UTF-8", recvTimeout);
			result = processResult(resultContent);
		} catch (GatewayClientException ex) {
			logger.error("调用服务器出错，服务器地址[" + urlPath + "],错误原因[" + ex.getMessage() + "]");
			result = new Result();
			result.setErr_no(ex.getErrorNo());
			result.setErr_info(ex.getMessage());
		} catch (Exception ex) {
			logger.error("调用服务器出错，服务器地址[" + urlPath + "],错误原因：", ex);
			result = new Result();
			result.setErr_no(-1000);
			result.setErr_info("调用服务器出错，错误原因[" + ex.getMessage() + "]");
		}

		return result;
	}

	/**
	 * Never throws: any parsing error is caught below and recorded in the returned Result.
	 */
	private Result processResult(String resultContent) {
		Result result = new Result();
		try {
			Map resultMap = (Map) JsonHelper.getObjectByJSON(resultContent);
			if (resultMap == null) {
				throw new Exception("结果返回为空");
			}
			// Both error_no and error_info must be present, or the reply is treated as malformed.
			if (!resultMap.containsKey("error_no")) {
				throw new Exception("结果集格式不正确");
			}
			if (!resultMap.containsKey("error_info")) {
				throw new Exception("结果集格式不正确");
			}
			int errorNo = MapHelper.getInt(resultMap, "error_no");
			String errorInfo = MapHelper.getString(resultMap, "error_info");

			List dsNameList = (List) resultMap.get("dsName");
			result.setErr_no(errorNo);
			result.setErr_info(errorInfo);

			// A negative error number or an absent or empty dsName list yields a Result with only
			// the error fields.
			if (errorNo < 0 || dsNameList == null || dsNameList.size() <= 0) {
				return result;
			}
			//处理结果集
			Set pageDsNameArr = new HashSet();
			Set dataDsNameArr = new HashSet();
			Iterator dsNameIter = dsNameList.iterator();
			while (dsNameIter.hasNext()) {
				String dsName = (String) dsNameIter.next();
				// Datasets named X0 and X1 that both appear form a page pair under X. For example,
				// "list0" with "list1" adds "list" to the page set, while "rows0" without "rows1"
				// stays a plain dataset.
				String pageDsName = dsName.substring(0, dsName.length() - 1);
				if (dsName.endsWith("0")) {
					if (dsNameList.contains(pageDsName + "1")) {
						pageDsNameArr.add(pageDsName);
						continue;
					}
				} else if (dsName.endsWith("1")) {
					if (dsNameList.contains(pageDsName + "0")) {
						pageDsNameArr.add(pageDsName);
						continue;
					}
				}
				dataDsNameArr.add(dsName);
			}

			//分页数据集
			Iterator iter = pageDsNameArr.iterator();
			while (iter.hasNext()) {
				String pageDsName = (String) iter.next();
				DataRow pageData = null;
				List pageInfo = (List) resultMap.get(pageDsName + "1");
				// Page info counts only as exactly one row that has curr_page, page_count and
				// total_rows. Otherwise both halves are kept as plain datasets under their own
				// names.
				if (pageInfo != null && pageInfo.size() == 1) {
					pageData = new DataRow();
					Map map = (Map) pageInfo.get(0);
					pageData.putAll(map);
				}
				if (pageData == null
						|| !pageData.containsKey("curr_page") || !pageData.containsKey("page_count") || !pageData.containsKey("total_rows")) {
					dataDsNameArr.add(pageDsName + "0");
					dataDsNameArr.add(pageDsName + "1");
					continue;
				}
				List resultData = (List) resultMap.get(pageDsName + "0");
				int curr_page = pageData.getInt("curr_page");
				int page_count = pageData.getInt("page_count");
				int total_rows = pageData.getInt("total_rows");
				// The result is stored under the prefix without the suffix digit, for example
				// "list".
				DBPage dbPage = new DBPage(curr_page, page_count);
				dbPage.setData(convertList(resultData));
				dbPage.setTotalRows(total_rows);
				result.setResult(pageDsName, dbPage);
			}
			//普通数据集
			Iterator iter1 = dataDsNameArr.iterator();
			while (iter1.hasNext()) {
				String dsName = (String) iter1.next();
				List resultData = (List) resultMap.get(dsName);
				// Names whose value is missing from the reply are skipped rather than stored as
				// null.
				if (resultData != null) {
					result.setResult(dsName, convertList(resultData));
				}
			}
		} catch (GatewayClientException ex) {
			logger.error("", ex);
			result.setErr_no(ex.getErrorNo());
			result.setErr_info(ex.getMessage());
		} catch (Exception ex) {
			logger.error("", ex);
			result.setErr_no(-10000);
			result.setErr_info("系统异常");
		}

		return result;
	}

	/**
	 * Each element is expected to be a Map and is copied into a new DataRow, keeping the order.
	 */
	private List convertList(List resultList) {
		List newList = new ArrayList();
		Iterator iter = resultList.iterator();
		while (iter.hasNext()) {
			Map resultMap = (Map) iter.next();
			DataRow dataRow = new DataRow();
			dataRow.putAll(resultMap);
			newList.add(dataRow);
		}
		return newList;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public void setBranch(int branch) {
		this.branch = branch;
	}

	/**
	 * Writes requestData as the POST body in the given charset and returns the whole response body
	 * as text.
	 */
	private static String getURLContent(String urlPath, String requestData, String charset, int recvTimeout) throws GatewayClientException,
			Exception {
		BufferedReader reader = null;
		HttpURLConnection conn = null;
		StringBuffer buffer = new StringBuffer();

		OutputStreamWriter out = null;
		try {
			URL url = new URL(urlPath);
			conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setDefaultUseCaches(false);
			// Connecting is limited to 10 seconds, while reading waits up to the caller's
			// recvTimeout.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(recvTimeout);

			out = new OutputStreamWriter(conn.getOutputStream(), charset);
			out.write(requestData);
			out.flush();

			int repCode = conn.getResponseCode();
			String repMessage = conn.getResponseMessage();
			// Any status other than 200 is raised as error -10000 with the status code and
			// message, before the body is read.
			if (repCode != HttpURLConnection.HTTP_OK) {
				throw new GatewayClientException(-10000, "调用服务器出错，错误码[" + repCode + "],错误原因[" + repMessage + "]");
			}

			int count = 0;
			char[] chBuffer = new char[1024];
			reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), charset));
			// Reads in 1024-character chunks until end of stream.
			while ((count = reader.read(chBuffer)) != -1) {
				buffer.append(chBuffer, 0, count);
			}
		} finally {
			// Each close sits in its own try block, so a failure closing one resource is only
			// logged and does not stop the others from being released.
			try {
				if (out != null) {
					out.close();
				}
			} catch (Exception ex) {
				logger.error("", ex);
			}
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception ex) {
				logger.error("", ex);
			}

			try {
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Exception ex) {
				logger.error("", ex);
			}
		}

		return buffer.toString();
	}
}
