/*
 * Holds one config item as name, value and timestamp strings. Key and value are set only in the
 * constructor, while timestamp is also a public, writable field.
 */
package com.ixvoza.config.center.client.domain;

/**
 * 一个配置项: 名称, 值, 服务端的时间戳.
 */
public class CfgVO {

    private String configkey;

    private String configvalue;

    public String  timestamp;

    public CfgVO(String configkey, String configvalue, String timestamp) {
        this.configkey = configkey;
        this.configvalue = configvalue;
        this.timestamp = timestamp;
    }

    public String getConfigkey() {
        return configkey;
    }

    public String getConfigvalue() {
        return configvalue;
    }

    public String getTimestamp() {
        return timestamp;
    }

}
