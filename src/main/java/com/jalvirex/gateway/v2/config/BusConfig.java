/*
 * Reads server settings from BusConfig.xml on the classpath and parses the whole file again on
 * every public call, so later edits are seen without a restart. getServerConfig turns each server
 * element into a map from child element name to trimmed text, keyed by the id attribute. getString
 * and getInt read one value through it and fall back to "" or 0. getDefaultServerId reads the
 * root's default attribute.
 */
package com.jalvirex.gateway.v2.config;

import com.jalvirex.base.util.ConvertHelper;

import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * 读取类路径下的BusConfig.xml。每次调用都重新读取，修改后的文件可被modifiedServerInfo看到。
 * <pre>
 * &lt;busConfig default="服务器id"&gt;
 *     &lt;server id="服务器id"&gt;&lt;version&gt;2&lt;/version&gt;&lt;gateway&gt;host:port|host:port&lt;/gateway&gt;...&lt;/server&gt;
 * &lt;/busConfig&gt;
 * </pre>
 * server的每个子元素是一个配置项，元素名即GatewayConstants中的键或classImpl。
 */
public final class BusConfig {

    private static Logger logger = Logger.getLogger(BusConfig.class);

    private static final String CONFIG_FILE = "BusConfig.xml";

    private BusConfig() {
    }

    /**
     * Returns null, after logging, when the file is absent or fails to parse; try-with-resources
     * closes the stream either way.
     */
    private static Element load() {
        try (InputStream in = BusConfig.class.getClassLoader().getResourceAsStream(CONFIG_FILE)) {
            if (in == null) {
                logger.error("类路径下没有找到" + CONFIG_FILE);
                return null;
            }
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        } catch (Exception ex) {
            logger.error("读取" + CONFIG_FILE + "失败", ex);
            return null;
        }
    }

    /**
     * 获取所有服务器的配置，服务器id对应其配置项；文件不可读时返回null
     */
    public static Map<String, HashMap<String, String>> getServerConfig() {
        Element root = load();
        if (root == null) {
            return null;
        }
        Map<String, HashMap<String, String>> config = new LinkedHashMap<String, HashMap<String, String>>();
        // getElementsByTagName finds server elements at any depth, in document order. A repeated
        // id replaces the earlier map but keeps its first position in the LinkedHashMap, and a
        // server without an id is stored under "".
        NodeList servers = root.getElementsByTagName("server");
        for (int i = 0; i < servers.getLength(); i++) {
            Element server = (Element) servers.item(i);
            HashMap<String, String> configMap = new HashMap<String, String>();
            NodeList items = server.getChildNodes();
            for (int j = 0; j < items.getLength(); j++) {
                Node item = items.item(j);
                if (item.getNodeType() == Node.ELEMENT_NODE) {
                    // Only element children count, so text and comments between them are skipped;
                    // a repeated element name keeps the last value.
                    configMap.put(item.getNodeName(), item.getTextContent().trim());
                }
            }
            config.put(server.getAttribute("id"), configMap);
        }
        return config;
    }

    public static String getDefaultServerId() {
        Element root = load();
        return (root == null) ? "" : root.getAttribute("default");
    }

    /**
     * 获取服务器的配置项，没有配置时返回""
     */
    public static String getString(String serverName, String key) {
        Map<String, HashMap<String, String>> config = getServerConfig();
        Map<String, String> configMap = (config == null) ? null : config.get(serverName);
        String value = (configMap == null) ? null : configMap.get(key);
        return (value == null) ? "" : value;
    }

    /**
     * 获取服务器的整数配置项，没有配置时返回0
     */
    public static int getInt(String serverName, String key) {
        // A missing or non-numeric value gives 0, so a setting written as "abc" reads the same as
        // one left out.
        return ConvertHelper.strToInt(getString(serverName, key));
    }
}
