package com.ixvoza.config.center.client;

/**
 * Reads and writes config items of one app, identified by appid and appkey.
 */
public interface ConfigCenterClient {

    /**
     * 获取配置信息.
     *
     * @param configkey 配置项名称
     * @param listener 配置项变更监听
     * @return 配置信息
     */
    public String getConfig(int appid, String appkey ,String configkey, ConfigListener listener) throws ConfigException ;

    /**
     * 设置远程配置信息
     *
     * @param configkey 配置项名称
     * @param value 配置值
     * @return 操作结果,成功或失败
     */
    public boolean setConfig(int appid, String appkey ,String configkey, String value) throws ConfigException ;

}
