package com.ixvoza.config.center.client;

/**
 * Called with the new value after the watched item changes on the server.
 */
public interface ConfigListener {

    /**
     * 远程服务器中对应的配置项数据有更新后的通知接口
     *
     * @param value 更新后的配置值
     */
    public void update(String value);

}
