/*
 * Keeps a local copy of an application's configuration in one file per appid under the local save
 * directory, one line per config entry. Each line is a JSON map with "key", "value" and
 * "timestamp", encrypted with DESCoder using the appkey, and readConfigFromFile reverses this for
 * every reader. get looks up one entry, save updates or adds one entry and rewrites the whole
 * file, and snapshot replaces the file with a full list. The public methods other than
 * readConfigFromFile are synchronized on the one shared instance, so those reads and rewrites do
 * not interleave.
 */
package com.ixvoza.config.center.client;

import com.alibaba.fastjson.JSONObject;
import com.ixvoza.config.center.client.domain.CfgVO;
import com.ixvoza.config.center.client.util.DESCoder;
import com.ixvoza.config.center.client.util.LocalFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigLocalSave {

    private static final Logger logger = LoggerFactory.getLogger(ConfigLocalSave.class);

    /**
     * Created eagerly and returned by getInstance, so every caller shares the same lock for the
     * synchronized methods.
     */
    private static ConfigLocalSave instance = new ConfigLocalSave();

    public static ConfigLocalSave getInstance() {

        return instance;
    }

    /**
     * Returns the first stored map whose "key" equals configkey, with its value and timestamp as
     * strings; gives null when the file has no lines, nothing matches, or reading, decrypting or
     * parsing fails (the error is logged).
     */
    public synchronized Map<String, String> get(int appid, String appkey, String configkey) {

        try {

            List<Map<String, String>> cfgList = readConfigFromFile(appid, appkey);

            if (cfgList != null) {

                for (Map<String, String> cfg : cfgList) {

                    if (cfg.get("key").equals(configkey)){

                        return cfg;
                    }
                }
            }

        } catch (Exception e) {

            logger.error("", e);
        }

        return null;
    }

    /**
     * Read-modify-write: loads every entry, overwrites value and timestamp on each entry matching
     * configkey, appends a new entry when none matched, then writes all lines back; the timestamp
     * is kept as a decimal string, so 42 becomes "42". Returns false after logging any failure.
     */
    public synchronized boolean save(int appid, String appkey, String configkey, String configValue, long timestamp) {

        try {

            List<Map<String, String>> cfgList = readConfigFromFile(appid, appkey);

            List<String> writeStr = new ArrayList<>();
            boolean found = false;
            if (cfgList != null) {

                for (Map<String, String> cfg : cfgList) {

                    // current config
                    if (cfg.get("key").equals(configkey)){

                        found = true;
                        cfg.put("key", configkey);
                        cfg.put("value", configValue);
                        cfg.put("timestamp", String.valueOf(timestamp));
                    }

                    // lines are stored encrypted, as readConfigFromFile expects
                    String str = DESCoder.encrypt(JSONObject.toJSONString(cfg), appkey);
                    // An encrypted line equal to one already collected is written only once.
                    if (!writeStr.contains(str)) {

                        writeStr.add(str);
                    }
                }
            }
            if (!found) {

                // a key not yet in the file is added
                Map<String, String> cfg = new HashMap<>();

                cfg.put("key", configkey);
                cfg.put("value", configValue);
                cfg.put("timestamp", String.valueOf(timestamp));

                writeStr.add(DESCoder.encrypt(JSONObject.toJSONString(cfg), appkey));
            }

            // append is false, so the file is replaced by exactly the collected lines.
            FileUtils.writeLines(getFile(appid), writeStr, false);

            return true;

        } catch (Exception e) {

            logger.error("", e);
        }

        return false;
    }



    /**
     * Replaces the stored file with the given configs; a null or empty collection returns false
     * and leaves the file as it was.
     */
    public synchronized boolean snapshot(int appid, String appkey, Collection<CfgVO> cfgList) {

        try {

            if (cfgList == null || cfgList.isEmpty()) {

                return false;
            }

            List<String> writeStr = new ArrayList<>();
            for (CfgVO cfgVO : cfgList) {

                Map<String, String> cfg = new HashMap<>();

                cfg.put("key", cfgVO.getConfigkey());
                cfg.put("value", cfgVO.getConfigvalue());
                cfg.put("timestamp", cfgVO.getTimestamp());

                String str = DESCoder.encrypt(JSONObject.toJSONString(cfg), appkey);// encrypt config value
                if (!writeStr.contains(str)) {

                    writeStr.add(str);
                }
            }

            FileUtils.writeLines(getFile(appid), writeStr, false);

            return true;

        } catch (Exception e) {

            logger.error("", e);
        }

        return false;
    }

    /**
     * Decrypts each UTF-8 line with appkey and parses it as a map, returning null for an empty
     * file; exceptions reach the caller, and a line that fails to decrypt or parse makes the whole
     * read fail.
     */
    public List<Map<String, String>> readConfigFromFile(int appid, String appkey) throws Exception {

        List<String> cfgList = FileUtils.readLines(getFile(appid), "utf-8");
        if (cfgList != null && !cfgList.isEmpty()) {

            List<Map<String, String>> list = new ArrayList<>();
            for (String cfg: cfgList){

                list.add(JSONObject.parseObject(DESCoder.decrypt(cfg, appkey), Map.class));
            }

            return list;
        }

        return null;
    }

    /**
     * Creates an empty file when none exists, so a first read yields no lines instead of a
     * missing-file error.
     */
    private File getFile(int appid) throws IOException {

        File f = new File(LocalFileUtils.getLocalSaveDirPath() + "/" + appid);
        if (!f.exists()){
            f.createNewFile();
        }

        return f;
    }
}
