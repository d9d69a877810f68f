/*
 * Carries the settings for talking to a Nacos discovery server: the address, user, password and
 * namespace inherited from Server, plus retry count, retry interval, encoding, long-poll timeout
 * and a remote-sync flag, each kept as a String preset to "3", "2000", "UTF-8", "30000" and
 * "false".
 */
package com.ai.ipu.nacos.entity;

public class DiscoveryServer extends Server {
    /**
     *  与服务链接失败时允许重试次数
     */
    private String maxRetry = "3";
    /**
     *  每次重试时间间隔，单位毫秒
     */
    private String configRetryTime = "2000";
    /**
     *  与服务器端请求响应默认编码方式
     */
    private String encode = "UTF-8";
    /**
     *  长连接超时时间，单位毫秒
     */
    private String configLongPollTimeout = "30000";
    /**
     *  是否启用远端同步配置
     */
    private String enableRemoteSyncConfig = "false";

    /**
     * A new instance keeps those presets while the inherited address stays null, so callers such
     * as the tests set only the server address; numeric and boolean values must be parsed by
     * whoever reads them.
     */
    public DiscoveryServer() {
    }

    public String getMaxRetry() {
        return maxRetry;
    }

    public void setMaxRetry(String maxRetry) {
        this.maxRetry = maxRetry;
    }

    public String getConfigRetryTime() {
        return configRetryTime;
    }

    public void setConfigRetryTime(String configRetryTime) {
        this.configRetryTime = configRetryTime;
    }

    public String getEncode() {
        return encode;
    }

    public void setEncode(String encode) {
        this.encode = encode;
    }

    public String getConfigLongPollTimeout() {
        return configLongPollTimeout;
    }

    public void setConfigLongPollTimeout(String configLongPollTimeout) {
        this.configLongPollTimeout = configLongPollTimeout;
    }

    public String getEnableRemoteSyncConfig() {
        return enableRemoteSyncConfig;
    }

    public void setEnableRemoteSyncConfig(String enableRemoteSyncConfig) {
        this.enableRemoteSyncConfig = enableRemoteSyncConfig;
    }
}
