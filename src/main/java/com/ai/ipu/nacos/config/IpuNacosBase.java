/*
 * Holds Nacos connection and registration settings injected by Spring from nacos.config.* and
 * nacos.discovery.* properties, and resolves the effective values in its getters. Server address,
 * username, password and namespace can be overridden by JVM system properties named ipu.nacos.*,
 * and missing values fall back to fixed defaults. Config and discovery getters read the same
 * override properties, so one override affects both sides.
 */
package com.ai.ipu.nacos.config;

import com.ai.ipu.basic.doc.NonJavaDoc;
import com.ai.ipu.basic.net.IpUtil;
import com.ai.ipu.basic.string.StringUtil;

import java.net.SocketException;

import org.springframework.beans.factory.annotation.Value;

@NonJavaDoc
public class IpuNacosBase {
    @Value("${nacos.config.server-addr:}")
    protected String configServerAddr;
    @Value("${nacos.config.username:}")
    private String configUserName;
    @Value("${nacos.config.password:}")
    private String configPassword;
    @Value("${nacos.config.namespace:}")
    private String configNamespace;
    @Value("${nacos.discovery.server-addr:}")
    private String discoveryServerAddr;
    @Value("${nacos.discovery.username:}")
    private String discoveryUserName;
    @Value("${nacos.discovery.password:}")
    private String discoveryPassword;
    @Value("${nacos.discovery.namespace:}")
    private String discoveryNamespace;
    @Value("${nacos.discovery.cluster-name:}")
    private String discoveryClusterName;
    @Value("${nacos.discovery.register.group:}")
    private String registerGroup;
    @Value("${nacos.discovery.register.service-name:}")
    private String registerServiceName;
    @Value("${nacos.discovery.register.ip:}")
    private String registerClientIp;
    @Value("${nacos.discovery.register.port:0}")
    private long registerClientPort;
    @Value("${nacos.discovery.register.weight:0.0}")
    private double registerWeight;

    public IpuNacosBase() {
    }

    public String getConfigServerAddr() {
        return !StringUtil.isEmpty(System.getProperty("ipu.nacos.server-addr")) && !System.getProperty("ipu.nacos.server-addr").equalsIgnoreCase("127.0.0.1:8848") ? System.getProperty("ipu.nacos.server-addr") : (StringUtil.isEmpty(this.configServerAddr) ? "127.0.0.1:8848" : this.configServerAddr);
    }

    public String getConfigUsername() {
        // The system property replaces the injected value whenever it is non-empty; otherwise the
        // injected value is returned, which may be an empty string.
        return StringUtil.isEmpty(System.getProperty("ipu.nacos.username")) ? this.configUserName : System.getProperty("ipu.nacos.username");
    }

    public String getConfigPassword() {
        return StringUtil.isEmpty(System.getProperty("ipu.nacos.password")) ? this.configPassword : System.getProperty("ipu.nacos.password");
    }

    public String getConfigNamespace() {
        // Resolution order: system property, then injected namespace, then the literal public.
        return StringUtil.isEmpty(System.getProperty("ipu.nacos.config.namespace")) ? (StringUtil.isEmpty(this.configNamespace) ? "public" : this.configNamespace) : System.getProperty("ipu.nacos.config.namespace");
    }

    public String getConfigServerIp() {
        return this.getConfigServerAddr().substring(0, this.getConfigServerAddr().indexOf(":"));
    }

    public long getConfigServerPort() {
        return Integer.parseInt(this.getConfigServerAddr().substring(this.getConfigServerAddr().indexOf(":") + 1));
    }

    public String getDiscoveryServerAddr() {
        return !StringUtil.isEmpty(System.getProperty("ipu.nacos.server-addr")) && !System.getProperty("ipu.nacos.server-addr").equalsIgnoreCase("127.0.0.1:8848") ? System.getProperty("ipu.nacos.server-addr") : (StringUtil.isEmpty(this.discoveryServerAddr) ? "127.0.0.1:8848" : this.discoveryServerAddr);
    }

    public String getDiscoveryUsername() {
        return StringUtil.isEmpty(System.getProperty("ipu.nacos.username")) ? this.discoveryUserName : System.getProperty("ipu.nacos.username");
    }

    public String getDiscoveryPassword() {
        return StringUtil.isEmpty(System.getProperty("ipu.nacos.password")) ? this.discoveryPassword : System.getProperty("ipu.nacos.password");
    }

    public String getDiscoveryNamespace() {
        // This reads ipu.nacos.config.namespace, the same override property as getConfigNamespace.
        return StringUtil.isEmpty(System.getProperty("ipu.nacos.config.namespace")) ? (StringUtil.isEmpty(this.discoveryNamespace) ? "public" : this.discoveryNamespace) : System.getProperty("ipu.nacos.config.namespace");
    }

    public String getRegisterClientIp() throws SocketException {
        // Only when no IP is configured does it query the local host address, which is where the
        // SocketException can arise.
        return StringUtil.isEmpty(this.registerClientIp) ? IpUtil.getHostAddress() : this.registerClientIp;
    }

    public long getRegisterClientPort() {
        return this.registerClientPort;
    }

    public double getRegisterWeight() {
        // Keeps the weight only when it lies in (0, 1]; otherwise it returns 1.0. The default 0.0
        // and 1.5 both give 1.0, while 0.4 stays 0.4.
        return !(this.registerWeight <= 0.0) && !(this.registerWeight > 1.0) ? this.registerWeight : 1.0;
    }

    public String getDiscoveryClusterName() {
        // These three are returned unchanged, so an unset property arrives as an empty string.
        return this.discoveryClusterName;
    }

    public String getRegisterGroup() {
        return this.registerGroup;
    }

    public String getRegisterServiceName() {
        return this.registerServiceName;
    }
}
