package com.ai.ipu.nacos;

import com.ai.ipu.nacos.entity.DiscoveryServer;
import com.ai.ipu.nacos.entity.NacosService;
import com.ai.ipu.nacos.entity.Server;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

public interface INacosService {

    void addListener(String dataId, String group, Listener listener) throws NacosException;

    String pullFromServer(String dataId, String group, long timeout) throws NacosException;

    String pullFromServerWithListener(String dataId, String group, long timeout, Listener listener) throws NacosException;

    void pushConfigToServer(String dataId, String group, String content) throws NacosException;

    boolean pullFromServerAndSyncIpuConfig(String dataId, String group, long timeout, Object targetObject) throws Exception;

    boolean pullFromServerAndSyncIpuConfig(String dataId, String group, long timeout, String content) throws Exception;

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

    public NacosService getRegisterService(String serviceName, String groupName) throws NacosException;

    /**
     * 注册自定义config服务
     * @param server
     * @param clientInit
     * @throws Exception
     */
    public void registerDefineConfigServer(Server server, boolean clientInit) throws Exception;

    /**
     * 注册自定义注册服务
     * @param server
     * @param clientInit    True-重新初始化注册客户端
     * @throws Exception
     */
    public void registerDefineDiscoveryServer(DiscoveryServer server, boolean clientInit) throws Exception;

    Object syncIpuConfig(String dataId, String group) throws Exception;
}
