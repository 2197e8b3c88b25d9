/*
 * Holds the list of config server addresses and hands them out round-robin, falling back to the
 * configured endpoint while the list is empty. After the setters have been called, init, unless
 * env is "dev", starts a daemon thread that every five seconds asks one server for the current
 * list, decrypts the reply with the appkey and swaps in the new list. env must be set before init,
 * while appid and appkey are read on each poll.
 */
package com.ixvoza.config.center.client;

import com.alibaba.fastjson.JSONObject;
import com.ixvoza.config.center.client.util.DESCoder;
import com.ixvoza.config.center.client.util.HttpHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Config Server iplist
 */
public class ConfigServer {

	private static final Logger logger = LoggerFactory.getLogger(ConfigServer.class);

	private static ConfigServer instance = new ConfigServer();

	private String endpoint; // ip:port
	private String appid;
	private String appkey;


    /**
     * Replaced as a whole by the polling thread and never changed in place; readers copy the
     * reference first.
     */
    private volatile List<String> serverList;
    private AtomicBoolean inited = new AtomicBoolean(false);
    private String env;
    private AtomicInteger rid = new AtomicInteger();

    private ConfigServer() {
	}

	public static ConfigServer getInstance() {
		return instance;
	}


    public String getOneServer() {
        List<String> tmp = serverList;
        if (tmp == null || tmp.size() == 0) {
            return endpoint;
        }
        // The counter is reset once it passes this bound, so getAndIncrement does not wrap to a
        // negative value that would give a negative list index.
        int index = rid.getAndIncrement();
        if (index > 2147482647) {
            rid.set(0);
        }
        return tmp.get(index % tmp.size());
    }

    /**
     * "dev" returns without marking inited, so no polling ever starts there; the inited flag and
     * synchronization keep later calls from starting a second thread.
     */
    public synchronized void init() {
		if (inited.get() || "dev".equals(env)) {
            return;
        } else if ("online".equals(env)){
            serverList = new ArrayList<String>();
            serverList.add("10.117.45.53:7001");
            serverList.add("10.171.241.33:7001");
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(5000);
                        getServers();
                    } catch (Throwable t) {
                        logger.error("", t);
                    }
                }
            }
        });
        t.setDaemon(true);
        t.setName("check-config-server");
        t.start();
		inited.set(true);
	}



	/**
	 * Returns at once while appid is blank, so polling does nothing until setAppid is called.
	 */
	private void getServers() {

        if (StringUtils.isBlank(appid)) {

            return;
        }

        StringBuilder sb = new StringBuilder();
        sb.append("http://");
        String ip = getOneServer();
        sb.append(ip != null? ip: endpoint);
        sb.append("/cfg/status/iplist/query?clientVer=1.2.8&");
        sb.append("appid=" + appid);

        try {

            String resp = HttpHelper.get(sb.toString());
            if (StringUtils.isNotBlank(resp)) {

                JSONObject result = JSONObject.parseObject(resp);

                // Code 0 means success; any other code is logged with the raw response.
                if (result.getShort("code") == 0) {

                    if (StringUtils.isNotBlank(result.getString("result"))) {

                        String v = DESCoder.decrypt(result.getString("result"), appkey);
                        List<String> list = JSONObject.parseObject(v, List.class);
                        // A result that parses to null keeps the current list.
                        if (list != null) {
                            serverList = list;
                        }
                    }

                } else {


                    logger.error("failed to getServers:" + resp);
                }
            }

        } catch (Exception e) {

            logger.error("", e);
        }
    }




	public void setEndPoint(String endpoint) {
		this.endpoint = endpoint;
	}

	public void setAppid(String appid) {
		this.appid = appid;
	}

	public void setAppkey(String appkey) {
		this.appkey = appkey;
	}
    public void setEnv(String env) {
        this.env = env;
    }
}
