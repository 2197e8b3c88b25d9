/*
 * Stand-in for the config-center server, which can't be had here. It speaks the client's protocol
 * on 127.0.0.1 only, on one or more ports that share one store, for the tests and the example.
 * The store starts empty: values come in through /cfg/item/update.
 */
package com.ixvoza.config.center.stub;

import com.alibaba.fastjson.JSONObject;
import com.ixvoza.config.center.client.util.DESCoder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class ConfigCenterStub {

    private final Map<Integer, String>                    appkeys;

    // appid, key, {configkey, configvalue, timestamp}
    private final Map<Integer, Map<String, JSONObject>>   store     = new HashMap<Integer, Map<String, JSONObject>>();

    // appid + "/" + key, the value the client reported
    private final Map<String, String>                     reports   = new HashMap<String, String>();

    private final List<HttpServer>                        servers   = new ArrayList<HttpServer>();

    private final List<String>                            addresses = new ArrayList<String>();

    public ConfigCenterStub(Map<Integer, String> appkeys, int... ports) throws IOException {
        this.appkeys = appkeys;
        for (int port : ports) {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/cfg/", new HttpHandler() {

                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    String answer;
                    try {
                        answer = answer(exchange);
                    } catch (Exception e) {
                        answer = JSONObject.toJSONString(error(e.toString()));
                    }
                    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                    exchange.sendResponseHeaders(200, bytes.length);
                    exchange.getResponseBody().write(bytes);
                    exchange.close();
                }
            });
            server.start();
            servers.add(server);
            addresses.add("127.0.0.1:" + server.getAddress().getPort());
        }
    }

    private synchronized String answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = new HashMap<String, String>();
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
        if ("/cfg/item/query/batch".equals(path)) {
            return batch(body);
        }
        int appid = Integer.parseInt(query.get("appid"));
        String appkey = appkeys.get(appid);
        if (appkey == null) {
            return JSONObject.toJSONString(error("unknown appid: " + appid));
        }
        if ("/cfg/item/query".equals(path)) {
            JSONObject item = items(appid).get(query.get("key"));
            Map<String, Object> answer = ok("");
            if (item != null) {
                Map<String, String> result = new HashMap<String, String>();
                result.put("value", item.getString("configvalue"));
                result.put("timestamp", item.getString("timestamp"));
                answer.put("result", DESCoder.encrypt(JSONObject.toJSONString(result), appkey));
            }
            return JSONObject.toJSONString(answer);
        } else if ("/cfg/item/update".equals(path)) {
            JSONObject update = JSONObject.parseObject(DESCoder.decrypt(body, appkey));
            String key = update.getString("key");
            JSONObject old = items(appid).get(key);
            // newer than the timestamp it replaces, even within the same millisecond
            long timestamp = Math.max(System.currentTimeMillis(), old == null ? 0 : old.getLongValue("timestamp") + 1);
            JSONObject item = new JSONObject();
            item.put("configkey", key);
            item.put("configvalue", update.getString("value"));
            item.put("timestamp", String.valueOf(timestamp));
            items(appid).put(key, item);
            return "success";
        } else if ("/cfg/report".equals(path)) {
            reports.put(appid + "/" + query.get("configKey"), DESCoder.decrypt(body, appkey));
            return "true";
        } else if ("/cfg/status/iplist/query".equals(path)) {
            return JSONObject.toJSONString(ok(DESCoder.encrypt(JSONObject.toJSONString(addresses), appkey)));
        }
        return JSONObject.toJSONString(error("unknown path: " + path));
    }

    /** For each appid, the items whose timestamp is newer than the one the client holds. */
    private String batch(String body) throws Exception {
        // result is the map's text: fastjson writes the Integer keys unquoted, and the client reads
        // them back as Integers (a nested object would come back with quoted, String keys)
        Map<Integer, String> result = new HashMap<Integer, String>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) JSONObject.parseObject(body, Map.class)).entrySet()) {
            int appid = Integer.parseInt(String.valueOf(entry.getKey()));
            String appkey = appkeys.get(appid);
            if (appkey == null) {
                continue;
            }
            JSONObject held = JSONObject.parseObject(DESCoder.decrypt((String) entry.getValue(), appkey));
            Map<String, JSONObject> changed = new HashMap<String, JSONObject>();
            for (String key : held.keySet()) {
                JSONObject item = items(appid).get(key);
                if (item != null && item.getLongValue("timestamp") > Long.parseLong(held.getString(key))) {
                    changed.put(key, item);
                }
            }
            if (!changed.isEmpty()) {
                result.put(appid, DESCoder.encrypt(JSONObject.toJSONString(changed), appkey));
            }
        }
        return JSONObject.toJSONString(ok(JSONObject.toJSONString(result)));
    }

    private Map<String, JSONObject> items(int appid) {
        if (!store.containsKey(appid)) {
            store.put(appid, new HashMap<String, JSONObject>());
        }
        return store.get(appid);
    }

    private static Map<String, Object> ok(Object result) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("code", 0);
        answer.put("result", result);
        return answer;
    }

    private static Map<String, Object> error(String msg) {
        Map<String, Object> answer = new LinkedHashMap<String, Object>();
        answer.put("code", 1);
        answer.put("msg", msg);
        return answer;
    }

    /** The addresses it answers on, "127.0.0.1:port". */
    public List<String> getAddresses() {
        return addresses;
    }

    /** The value that the client last reported holding for the key, or null. */
    public synchronized String getReport(int appid, String key) {
        return reports.get(appid + "/" + key);
    }

    public void stop() {
        for (HttpServer server : servers) {
            server.stop(0);
        }
    }

    /** Arguments: ports (0 for any free one) and appid=appkey pairs, e.g. 17001 17002 1001=k3y-1001 */
    public static void main(String[] args) throws Exception {
        Map<Integer, String> appkeys = new HashMap<Integer, String>();
        List<Integer> ports = new ArrayList<Integer>();
        for (String arg : args) {
            if (arg.contains("=")) {
                appkeys.put(Integer.valueOf(arg.substring(0, arg.indexOf('='))), arg.substring(arg.indexOf('=') + 1));
            } else {
                ports.add(Integer.valueOf(arg));
            }
        }
        int[] portArray = new int[ports.size()];
        for (int i = 0; i < portArray.length; i++) {
            portArray[i] = ports.get(i);
        }
        ConfigCenterStub stub = new ConfigCenterStub(appkeys, portArray);
        System.out.println("config-center stand-in on " + stub.getAddresses() + " for appids " + appkeys.keySet());
        Thread.currentThread().join();
    }
}
