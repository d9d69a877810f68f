package com.ai.ipu.nacos.entity;

/**
 * Mutable description of one service instance to register, with plain getters and setters and no
 * validation.
 */
public class NacosService {
    /**
     * Null until set; no default cluster is applied here.
     */
    private String clusterName;
    /**
     * Defaults to 0.0, and no range check is applied here, unlike IpuNacosBase.getRegisterWeight,
     * which turns 0.0 into 1.0.
     */
    private double serviceWeight;
    /**
     *  服务名称
     */
    private String serviceName;
    /**
     *  服务分组名称
     */
    private String groupName;
    /**
     *  注册客户端IP
     */
    private String clientIp;
    /**
     *  注册客户端端口
     */
    private long clientPort;
    /**
     *  注册客户端是否临时客户端
     */
    private String ephemeral = "true";

    /**
     *  注册客户端健康状态是否正常
     */
    private String healthy = "true";

    /**
     *  注册Discovery服务
     */
    private DiscoveryServer discoveryServer;

    public NacosService() {
    }

    public String getClusterName() {
        return clusterName;
    }

    public void setClusterName(String clusterName) {
        this.clusterName = clusterName;
    }

    public double getServiceWeight() {
        return serviceWeight;
    }

    public void setServiceWeight(double serviceWeight) {
        this.serviceWeight = serviceWeight;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    /**
     * Zero when never set.
     */
    public long getClientPort() {
        return clientPort;
    }

    public void setClientPort(long clientPort) {
        this.clientPort = clientPort;
    }

    public String getEphemeral() {
        return ephemeral;
    }

    /**
     * The value is kept as text and not parsed, so any string, for example false, is accepted.
     */
    public void setEphemeral(String ephemeral) {
        this.ephemeral = ephemeral;
    }

    public String getHealthy() {
        return healthy;
    }

    /**
     * Like ephemeral, this starts as the string true and is stored without checking.
     */
    public void setHealthy(String healthy) {
        this.healthy = healthy;
    }

    public DiscoveryServer getDiscoveryServer() {
        return discoveryServer;
    }

    /**
     * Null until set; a freshly built instance names no discovery server.
     */
    public void setDiscoveryServer(DiscoveryServer discoveryServer) {
        this.discoveryServer = discoveryServer;
    }
}
