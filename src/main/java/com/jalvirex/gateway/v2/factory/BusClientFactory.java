/*
 * Builds the BusClient for a named server by looking up its configured version string, creating
 * the matching implementation and binding the server name to it.
 */
package com.jalvirex.gateway.v2.factory;

import com.jalvirex.base.util.ReflectHelper;
import com.jalvirex.base.util.StringHelper;
import com.jalvirex.gateway.v2.client.BusClient;
import com.jalvirex.gateway.v2.client.GateWayManager;
import com.jalvirex.gateway.v2.client.impl.BusClientV1;
import com.jalvirex.gateway.v2.client.impl.BusClientV2;
import com.jalvirex.gateway.v2.client.impl.BusClientV3;
import com.jalvirex.gateway.v2.config.BusConfig;
import com.jalvirex.gateway.v2.exception.GatewayClientException;

import org.apache.log4j.Logger;

public final class BusClientFactory {
	
	private static Logger logger = Logger.getLogger(BusClientFactory.class);

	/**
	 * Versions "1", "2" and "3" map to fixed classes, and "9" loads a class named by the server's
	 * classImpl setting. Any other value, null included, returns null, so callers must check the
	 * result.
	 */
	public static BusClient getClient(String serverName) {
		BusClient busClient = null;
		String version = GateWayManager.getVersion(serverName);
		if ("1".equals(version)) {
			busClient = new BusClientV1();
			busClient.setServerName(serverName);
		} else if ("2".equals(version)) {
			busClient = new BusClientV2();
			busClient.setServerName(serverName);
		} else if ("3".equals(version)) {
			busClient = new BusClientV3();
			busClient.setServerName(serverName);
		} else if ("9".equals(version)) {
		    String classImpl = BusConfig.getString(serverName, "classImpl");
		    if(StringHelper.isEmpty(classImpl)) {
		        throw new GatewayClientException(-1, "自定义调用第三方接口实现类不能为空");
		    }
		    // The reflected object is cast without a type check, so a class that does not
		    // implement BusClient fails here with ClassCastException rather than the gateway
		    // exception.
		    busClient = (BusClient) ReflectHelper.objectForName(classImpl);
		    if(busClient == null) {
		        throw new GatewayClientException(-1, "自定义调用第三方接口实现类不存在");
		    }
		    busClient.setServerName(serverName);
        }
		return busClient;
	}

}
