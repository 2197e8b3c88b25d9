/*
 * Unchecked exception for a failed config get or set, carrying a message or a cause.
 */
package com.ixvoza.config.center.client;

/**
 * 配置获取或设置失败.
 */
public class ConfigException extends RuntimeException {

    public ConfigException(String message) {
        super(message);
    }

    public ConfigException(Throwable cause) {
        super(cause);
    }

}
