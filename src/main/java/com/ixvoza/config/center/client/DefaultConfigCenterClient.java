/*
 * Fetches configuration values for app ids from a remote config service over HTTP, keeps them in a
 * static in-memory cache, and pushes changed values to registered listeners. The constructor fixes
 * one process-wide environment and endpoint. The first getConfig or setConfig call runs init,
 * which configures ConfigServer and starts a daemon thread; on each pass that thread sends every
 * registered key with its cached timestamp to a batch query. polling stores the returned items,
 * runs listeners on a five-thread pool, and the loop then snapshots the cache to local files
 * through ConfigLocalSave. All state is static, so every instance shares it.
 */
package com.ixvoza.config.center.client;

import com.alibaba.fastjson.JSONObject;
import com.ixvoza.config.center.client.domain.CfgVO;
import com.ixvoza.config.center.client.util.DESCoder;
import com.ixvoza.config.center.client.util.HttpHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultConfigCenterClient implements ConfigCenterClient {

    private static final Logger                     logger   = LoggerFactory.getLogger(DefaultConfigCenterClient.class);

    /**
     * Set by the constructor from env and handed to ConfigServer by init; shared by all instances.
     */
    private static String                           endpoint;

    /**
     * Keyed by app id; getConfig creates the entry, the polling loop reads its key list, and
     * polling reads its appkey and listeners.
     */
    private static ConcurrentMap<Integer, AppCfg>   appMap   = new ConcurrentHashMap<Integer, AppCfg>();

    // appid, key, value
    private static ConcurrentMap<Integer, Map<String, CfgVO>> cfg    = new ConcurrentHashMap<Integer, Map<String, CfgVO>>();

    /**
     * These five threads run the HTTP calls of doQuery, report and setConfig as well as listener
     * callbacks, so slow listeners and slow requests compete for the same threads.
     */
    private static ExecutorService                  executor = Executors.newFixedThreadPool(5);

    /**
     * Flipped once by compareAndSet in init, so ConfigServer set-up and the polling thread happen
     * at most once per class load, even when callers race.
     */
    private static AtomicBoolean                    inited   = new AtomicBoolean(false);

    /**
     * Once this holds a non-blank value, a constructor given a different env throws.
     */
    private static String                           env;

    /**
     * Sent as clientVer on every request URL.
     */
    private static String                           version  = "1.3.0";

    public DefaultConfigCenterClient(String env) {
        // Compares against the static env, so a second instance with the same env is accepted and
        // only re-sets the endpoint, while a different env throws before anything changes.
        if (StringUtils.isNotBlank(DefaultConfigCenterClient.env) && !DefaultConfigCenterClient.env.equals(env)) {
            throw new RuntimeException("env is already existed: " + DefaultConfigCenterClient.env
                                       + ",cannot reset env: " + env);
        }
        DefaultConfigCenterClient.env = env;
        if ("dev".equals(env)) {
            endpoint = "10.17.1.51:7001";
        } else if ("daily".equals(env)) {
            endpoint = "10.17.1.51:7001";
        } else if ("gray".equals(env)) {
            endpoint = "10.168.243.64:7001";
        } else if ("online".equals(env)) {
            endpoint = "10.117.45.53:7001";
        } else {
            // Cleared before throwing so an unknown name is not left stored and a later
            // constructor with a valid env can still succeed.
            DefaultConfigCenterClient.env = null;
            throw new RuntimeException("env is invalid: " + env);
        }
    }

    /**
     * Only the first caller wins the compareAndSet; later calls return at once, even with another
     * appid or appkey, so ConfigServer keeps the first call's values. ConfigServer is set up
     * before the thread starts because every request asks it for a server.
     */
    public void init(final int appid, String appkey) {
        if (inited.compareAndSet(false, true)) {
            ConfigServer.getInstance().setEndPoint(endpoint);
            ConfigServer.getInstance().setEnv(env);
            ConfigServer.getInstance().setAppid(String.valueOf(appid));
            ConfigServer.getInstance().setAppkey(appkey);
            ConfigServer.getInstance().init();
            Thread t = new Thread(new Runnable() {

                @Override
                public void run() {
                    while (true) {
                        try {
                            Thread.sleep(3000);
                            // Until some getConfig has registered an app there is nothing to poll,
                            // so the loop just sleeps again.
                            if (appMap.isEmpty()) {
                                continue;
                            }

                            // Built fresh each pass as appid to configkey to last known timestamp;
                            // e.g. key a cached with timestamp T and key b never fetched gives
                            // {a:T, b:"0"}, so the server can tell what the client already holds.
                            Map<Integer, Map<String, String>> queryParam = new HashMap<Integer, Map<String, String>>();
                            for (int appid : appMap.keySet()) {
                                AppCfg appCfg = appMap.get(appid);
                                queryParam.put(appid, new HashMap<String, String>());
                                // The lock is held while reading the key list because addConfigKey
                                // appends to the same ArrayList from caller threads.
                                synchronized (appCfg.lock) {
                                    for (String configkey : appCfg.configKeyList) {
                                        queryParam.get(appid).put(configkey, "0");
                                        if (cfg.get(appid) != null && cfg.get(appid).get(configkey) != null) {
                                            queryParam.get(appid).put(configkey, cfg.get(appid).get(configkey).timestamp);
                                        }
                                    }
                                }
                            }

                            if (!queryParam.isEmpty()) {
                                // 有更新的配置返回true，供后面写文件
                                if (polling(queryParam)) {
                                    // 写全部配置到文件
                                    for (int writeappid : cfg.keySet()) {
                                        // Writes every cached app, not only the ones that changed,
                                        // looking up each app's appkey in appMap.
                                        ConfigLocalSave.getInstance().snapshot(writeappid, appMap.get(writeappid).getAppkey(),
                                                                               cfg.get(writeappid).values());
                                    }
                                } else {
                                    // 如果没有从服务端拿到更新的配置了,判断本地文件是否存在，不存在则把内存中的配置写入。
                                    for (int localappid : cfg.keySet()) {
                                        // Writes only when the snapshot cannot be read back, so a
                                        // missing file is rebuilt from memory without rewriting it
                                        // on every quiet pass.
                                        if (null == ConfigLocalSave.getInstance().readConfigFromFile(localappid, appMap.get(localappid).getAppkey())) {
                                            ConfigLocalSave.getInstance().snapshot(localappid,
                                                                                   appMap.get(localappid).getAppkey(), cfg.get(localappid).values());
                                        }
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            // Catching Throwable keeps the loop alive after any failure; the next
                            // pass starts after the usual sleep.
                            logger.error("", t);
                        }
                    }
                }
            });
            t.setName("config-center-client");
            // A daemon thread lets the JVM exit even though the loop never ends.
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * Returns true once any app in the response had a non-empty item map; transport errors or an
     * error code are logged and give false. The body maps each appid to the DES ciphertext of its
     * key-to-timestamp JSON, encrypted with that app's own appkey.
     */
    private static boolean polling(Map<Integer, Map<String, String>> param) {
        StringBuilder sb = new StringBuilder();
        sb.append("http://");
        sb.append(ConfigServer.getInstance().getOneServer());
        sb.append("/cfg/item/query/batch?clientVer=" + version);
        boolean flag = false;
        try {
            Map<Integer, String> postBody = new HashMap<Integer, String>();
            for (int appid : param.keySet()) {
                postBody.put(appid, DESCoder.encrypt(JSONObject.toJSONString(param.get(appid)), appMap.get(appid).appkey));
            }
            String resp = HttpHelper.post(sb.toString(), JSONObject.toJSONString(postBody));
            if (StringUtils.isNotBlank(resp)) {
                JSONObject result = JSONObject.parseObject(resp);
                // A non-zero code logs the whole response; otherwise result is itself a JSON map
                // of appid to ciphertext, decrypted per app with that app's appkey.
                if (result.getShort("code") == 0) {
                    Map<Integer, String> map = JSONObject.parseObject(result.getString("result"), Map.class);

                    if (map != null && !map.isEmpty()) {
                        for (int appid : map.keySet()) {
                            String str = DESCoder.decrypt(map.get(appid), appMap.get(appid).appkey);
                            final Map<String, JSONObject> cfgMap = JSONObject.parseObject(str, Map.class);
                            if (cfgMap != null && !cfgMap.isEmpty()) {
                                // putIfAbsent followed by get reuses a map another thread may have
                                // created instead of replacing it.
                                cfg.putIfAbsent(appid, new ConcurrentHashMap<String, CfgVO>());
                                for (String configkey : cfgMap.keySet()) {
                                    JSONObject itemJson = cfgMap.get(configkey);
                                    // The CfgVO takes its key from the item's own configkey field,
                                    // while the cache slot uses the key from the response map.
                                    CfgVO cfgVO = new CfgVO(itemJson.getString("configkey"), itemJson.getString("configvalue"),
                                                            itemJson.getString("timestamp"));
                                    cfg.get(appid).put(configkey, cfgVO);
                                }
                                // Set as soon as one app's items are cached, so the caller
                                // snapshots even though listeners have not run yet.
                                flag = true;
                                // Every listener registered for a returned key gets its own task
                                // on the pool, so listeners run concurrently, in no fixed order,
                                // and this method does not wait for them.
                                for (final String configkey : cfgMap.keySet()) {
                                    // Guards the read of the listeners map against addConfigKey on
                                    // caller threads.
                                    synchronized (appMap.get(appid).lock) {
                                        if (appMap.get(appid).listeners.get(configkey) != null
                                            && !appMap.get(appid).listeners.get(configkey).isEmpty()) {
                                            for (final ConfigListener configListener : appMap.get(appid).listeners.get(configkey)) {
                                                executor.submit(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        try {
                                                            // Rebuilds the item from the captured cfgMap, so the
                                                            // listener gets the value from this response even if
                                                            // the cache has moved on.
                                                            JSONObject itemJson = cfgMap.get(configkey);
                                                            CfgVO cfgVO = new CfgVO(itemJson.getString("configkey"),
                                                                                    itemJson.getString("configvalue"),
                                                                                    itemJson.getString("timestamp"));
                                                            configListener.update(cfgVO.getConfigvalue());
                                                            // Reports with asyn false, so this pool thread waits
                                                            // up to 3 seconds per attempt for the server's
                                                            // reply.
                                                            report(false, appid, appMap.get(appid).appkey, configkey,
                                                                   cfgVO.getConfigvalue());
                                                        } catch (Exception e) {
                                                            logger.error("", e);
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                } else {
                    logger.error("failed to getConfig:" + resp);
                }
            }
        } catch (Exception e) {
            logger.error("", e);
        }
        return flag;
    }

    /**
     * Looks up the server through queryConfig, which also caches, then the local snapshot. The key
     * is registered for polling either way, and when neither source gives a value a
     * ConfigException is thrown from the finally block. Trimming first makes " a " and "a" share
     * one slot.
     */
    @Override
    public String getConfig(int appid, String appkey, String configkey, ConfigListener configListener) {

        configkey = StringUtils.trim(configkey);
        if (!inited.get()) {
            init(appid, appkey);
        }
        // putIfAbsent keeps the first AppCfg for an appid, but the appkey is overwritten with each
        // caller's value.
        appMap.putIfAbsent(appid, new AppCfg());
        AppCfg appCfg = appMap.get(appid);
        appCfg.setAppid(appid);
        appCfg.setAppkey(appkey);
        String value = null;
        try {
            value = queryConfig(appid, appkey, configkey);
        } catch (Exception e) {
            logger.error("", e);
        } finally {

            // The snapshot value is cached too, so the next poll sends its timestamp instead of
            // "0".
            if (value == null) {
                // 从本地快照读取
                Map<String, String> map = ConfigLocalSave.getInstance().get(appid, appkey, configkey);
                if (map != null) {
                    value = map.get("value");
                    String timestamp = map.get("timestamp");
                    CfgVO cfgVO = new CfgVO(configkey, value, timestamp);
                    cfg.putIfAbsent(appid, new ConcurrentHashMap<String, CfgVO>());
                    cfg.get(appid).put(configkey, cfgVO);
                    logger.warn("from local cfg:{},{},{}", appid, configkey, value);
                }
            }
            // Registered before the null check, so a key missing now is still polled and can reach
            // its listener later.
            appCfg.addConfigKey(configkey, configListener);

            if (value == null) {
                throw new ConfigException(String.format("failed to get config: appid[%s],configkey[%s]", appid, configkey));
            }
            // Reports with asyn true, which submits the request and returns without waiting.
            report(true, appid, appkey, configkey, value);
        }
        return value;
    }

    /**
     * Returns null when there is no usable value: blank response after the retry, blank result, or
     * blank decrypted text. A non-zero code or any other error surfaces as ConfigException
     * carrying only the message. The first doQuery failure, including its 3-second timeout, is
     * swallowed so the retry runs after one second; worst case is about 3 + 1 + 3 = 7 seconds.
     */
    private String queryConfig(int appid, String appkey, String configkey) throws ConfigException {
        try {
            String resp = null;
            configkey = configkey.trim();
            appkey = appkey.trim();
            try {
                resp = doQuery(appid, appkey, configkey);
            } catch (Exception e) {
            }
            if (StringUtils.isBlank(resp)) {
                // 如果拿不到配置，重试一次
                Thread.sleep(1000);
                resp = doQuery(appid, appkey, configkey);
            }
            if (!StringUtils.isNotBlank(resp)) {
                return null;
            }
            JSONObject result = JSONObject.parseObject(resp);
            if (result.getShort("code") != 0) {
                logger.error("failed to getConfig:" + resp);
                throw new ConfigException(resp);
            } else {
                if (!StringUtils.isNotBlank(result.getString("result"))) {
                    return null;
                }
                String v = DESCoder.decrypt(result.getString("result"), appkey);
                if (!StringUtils.isNotBlank(v)) {
                    return null;
                }
                // The decrypted text is a JSON object with value and timestamp; the timestamp is
                // cached so polling can send it back.
                Map<String, String> map = JSONObject.parseObject(v, Map.class);
                String value = map.get("value");
                String timestamp = map.get("timestamp");
                CfgVO cfgVO = new CfgVO(configkey, value, timestamp);
                cfg.putIfAbsent(appid, new ConcurrentHashMap<String, CfgVO>());
                cfg.get(appid).put(configkey, cfgVO);
                return value;
            }
        } catch (Exception e) {
            throw new ConfigException(e.getMessage());
        }
    }

    /**
     * Runs the GET on the pool and waits at most 3 seconds; on timeout future.get throws
     * TimeoutException and the submitted task keeps running.
     */
    private String doQuery(int appid, String appkey, final String configkey) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("http://");
        sb.append(ConfigServer.getInstance().getOneServer());
        sb.append("/cfg/item/query?clientVer=" + version);
        sb.append("&appid=" + appid);
        sb.append("&key=" + configkey);
        Future<String> future = executor.submit(new Callable<String>() {

            @Override
            public String call() throws Exception {
                return HttpHelper.get(sb.toString());
            }
        });
        return future.get(3, TimeUnit.SECONDS);
    }

    /**
     * With asyn true it returns right after submitting the first request, so no second attempt is
     * made. With asyn false it waits up to 3 seconds and stops on the reply "true"; any other
     * reply or an exception leads to the next attempt, and failures are only logged. The value is
     * DES-encrypted with appkey and posted as the body.
     */
    private static void report(boolean asyn, int appid, String appkey, String configkey, final String configValue) {
        // retry-- > 0 starting from 2 runs the loop with retry at 2 and at 1, so there are exactly
        // two attempts.
        int retry = 2;
        while (retry-- > 0) {
            final StringBuilder sb = new StringBuilder();
            sb.append("http://");
            sb.append(ConfigServer.getInstance().getOneServer());
            sb.append("/cfg/report?clientVer=" + version);
            sb.append("&appid=" + appid);
            sb.append("&configKey=" + configkey);
            try {
                final String text = DESCoder.encrypt(configValue, appkey);
                Future<String> future = executor.submit(new Callable<String>() {

                    @Override
                    public String call() throws Exception {
                        return HttpHelper.post(sb.toString(), text);
                    }
                });
                if (asyn) {
                    return;
                }
                String json = future.get(3, TimeUnit.SECONDS);
                if ("true".equals(json)) {
                    return;
                }
            } catch (Exception e) {
                logger.error("", e);
            }
        }
    }

    public String getEndpoint() {
        return endpoint;
    }

    /**
     * Changes the static field for all instances; it reaches ConfigServer only if called before
     * the first init.
     */
    public void setEndpoint(String endpoint) {
        DefaultConfigCenterClient.endpoint = endpoint;
    }

    /**
     * One registration record per appid; its plain list and map are read and changed under lock by
     * addConfigKey, the polling loop and polling.
     */
    public class AppCfg {

        public int                        appid;

        public String                     appkey;

        public List<String>               configKeyList = new ArrayList<String>();

        public Map<String, List<ConfigListener>> listeners     = new HashMap<String, List<ConfigListener>>();

        public Object                     lock          = new Object();

        /**
         * Adding is idempotent: a key is listed once and a listener is added once per key by
         * equals. A null listener registers only the key.
         */
        public void addConfigKey(String configkey, ConfigListener configListener) {
            synchronized (lock) {
                if (!configKeyList.contains(configkey)) {
                    configKeyList.add(configkey);
                }
                if (configListener != null) {
                    if (listeners.get(configkey) == null) {
                        listeners.put(configkey, new ArrayList<ConfigListener>());
                    }
                    if (!listeners.get(configkey).contains(configListener)) {
                        listeners.get(configkey).add(configListener);
                    }
                }
            }
        }

        public int getAppid() {
            return appid;
        }

        public void setAppid(int appid) {
            this.appid = appid;
        }

        public String getAppkey() {
            return appkey;
        }

        public void setAppkey(String appkey) {
            this.appkey = appkey;
        }

        @Override
        public String toString() {
            return "AppCfg [appid=" + appid + ", appkey=" + appkey + ", configKeyList=" + configKeyList + ", listeners="
                   + listeners + ", lock=" + lock + "]";
        }
    }

    /**
     * Posts the DES-encrypted JSON of key and value to the update path for appid and returns true
     * only when the reply body is exactly "success". Errors and the 3-second timeout become
     * ConfigException. The local cache is not touched; it changes only if a later poll returns the
     * key.
     */
    @Override
    public boolean setConfig(int appid, String appkey, String configKey, String configValue) throws ConfigException {
        try {
            if (!inited.get()) {
                init(appid, appkey);
            }
            StringBuilder sb = new StringBuilder();
            sb.append("http://");
            sb.append(ConfigServer.getInstance().getOneServer());
            sb.append("/cfg/item/update?clientVer=" + version);
            sb.append("&appid=" + appid);
            Map<String, String> map = new HashMap<String, String>();
            map.put("key", configKey);
            map.put("value", configValue);
            final String text = DESCoder.encrypt(JSONObject.toJSONString(map), appkey);
            Future<String> future = executor.submit(new Callable<String>() {

                @Override
                public String call() throws Exception {
                    return HttpHelper.post(sb.toString(), text);
                }
            });
            String resp = future.get(3, TimeUnit.SECONDS);
            return "success".equals(resp);
        } catch (Exception e) {
            throw new ConfigException(e);
        }
    }
}
