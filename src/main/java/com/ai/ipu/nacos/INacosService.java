/*
 * Declares a client facade over Nacos configuration and service discovery. Callers read and
 * publish configuration text by dataId and group, attach listeners, and turn pulled text into
 * configuration objects. They also register or remove service instances described by NacosService,
 * and can switch to other config or discovery servers at run time.
 */
package com.ai.ipu.nacos;

import com.ai.ipu.nacos.entity.DiscoveryServer;
import com.ai.ipu.nacos.entity.NacosService;
import com.ai.ipu.nacos.entity.Server;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

public interface INacosService {

    void addListener(String dataId, String group, Listener listener) throws NacosException;

    /**
     * The timeout is a plain long, and this interface does not fix its unit.
     */
    String pullFromServer(String dataId, String group, long timeout) throws NacosException;

    String pullFromServerWithListener(String dataId, String group, long timeout, Listener listener) throws NacosException;

    void pushConfigToServer(String dataId, String group, String content) throws NacosException;

    /**
     * The two overloads differ only in how the target is given: an existing object here, or a
     * class name string in the next, matching the class-name form that syncIpuConfig takes.
     */
    boolean pullFromServerAndSyncIpuConfig(String dataId, String group, long timeout, Object targetObject) throws Exception;

    boolean pullFromServerAndSyncIpuConfig(String dataId, String group, long timeout, String ipuConfigClass) throws Exception;

    boolean pullFromServerWithListenerAndSyncIpuConfig(String dataId, String group, long timeout, Listener listener, Object targetObject) throws Exception;

    void registerService(NacosService nacosService) throws Exception;

    void deRegisterService(NacosService nacosService) throws Exception;

    /**
     * 获取默认注册服务
     * @return
     */
    public DiscoveryServer getDefaultRegisterServer();

    /**
     * 获取默认注册服务信息
     * @return
     */
    public NacosService getDefaultRegisterService();

    /**
     * Unlike getDefaultRegisterService, this looks up a service by name on an explicit server
     * address and can fail with NacosException.
     */
    public NacosService getRegisterService(String serviceName, String serverAddr) throws NacosException;

    /**
     * 注册自定义config服务
     * @param server
     * @param syncListener  True-将已添加的监听器移到新的配置中心
     * @throws Exception
     */
    public void registerDefineConfigServer(Server server, boolean syncListener) throws Exception;

    /**
     * 注册自定义注册服务
     * @param server
     * @param syncService   True-将已注册的服务注册到新的注册中心
     * @throws Exception
     */
    public void registerDefineDiscoveryServer(DiscoveryServer server, boolean syncService) throws Exception;

    /**
     * Returns the built object as Object, so callers must cast it to the class they named.
     */
    Object syncIpuConfig(String xml, String ipuConfigClass) throws Exception;
}
