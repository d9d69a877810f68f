/*
 * Wraps the Nacos config and naming clients behind one Spring service: it pulls and publishes
 * configuration, attaches listeners, turns pulled XML into IPU config objects through a reflective
 * parseIpuConfig call, and registers or deregisters service instances. Each listener is recorded
 * under a "dataId@groupId" key and each registered service under a "serviceName-serverAddr" key,
 * so both can be replayed when the config or discovery server is replaced at runtime. A swap holds
 * reLock for its whole run. While it does, the public operations fail at once with code 999998
 * rather than waiting. Naming clients for non-default servers are kept per connection Properties
 * so that registration and deregistration reach the same client.
 */
package com.ai.ipu.nacos.service;

import com.ai.ipu.basic.reflect.ReflectUtil;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.common.xml.Dom4jHelper;
import com.ai.ipu.nacos.INacosService;
import com.ai.ipu.nacos.config.IpuNacosConfig;
import com.ai.ipu.nacos.entity.DiscoveryServer;
import com.ai.ipu.nacos.entity.NacosService;
import com.ai.ipu.nacos.entity.Server;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.PropertyKeyConst;
import com.alibaba.nacos.api.annotation.NacosInjected;
import com.alibaba.nacos.api.config.ConfigService;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.NamingService;
import com.alibaba.nacos.api.naming.pojo.Instance;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Service;

/**
 * Nacos配置中心与注册中心服务实现
 */
@Service
public class IpuNacosServiceImpl implements INacosService {

    private static final Logger log = LoggerFactory.getLogger(IpuNacosServiceImpl.class);

    @Autowired
    private IpuNacosConfig ipuNacosConfig;

    /**
     * Injected by the Nacos annotation when available, otherwise created lazily by
     * initConfigService; registerDefineConfigServer replaces it with a client for another server.
     */
    @NacosInjected
    private ConfigService configService;
    /**
     * Shared client for the default discovery address; created lazily by getNamingService, and
     * replaced by registerDefineDiscoveryServer.
     */
    @NacosInjected
    private NamingService namingService;

    /**
     * Listener per "dataId@groupId" key; cacheListener rejects a second listener for the same key,
     * and the config-server swap reads it to move each listener to the new client.
     */
    private Map<String, Listener> configListeners = new ConcurrentHashMap<String, Listener>(16, 0.75f);
    /**
     * Same keys in the order they were added; the config-server swap iterates this list to find
     * which listeners to remove and re-add.
     */
    private List<String> configLists = new ArrayList<String>();

    private Map<String, NacosService> serviceMaps = new ConcurrentHashMap<String, NacosService>(16, 0.75f);
    /**
     * Keys of serviceMaps; cacheService adds a key only if it is absent, so each key appears once.
     */
    private List<String> serviceNames = new ArrayList<String>();
    /** 非默认及切换后的注册中心的NamingService，按server信息复用：注销与注册用同一实例，心跳才会停止 */
    private Map<Properties, NamingService> defineNamingServices = new ConcurrentHashMap<Properties, NamingService>(16, 0.75f);

    /**
     * Locked only by the two registerDefine* methods. Other operations test isLocked instead of
     * acquiring it, so they throw instead of blocking during a swap.
     */
    private ReentrantLock reLock = new ReentrantLock();

    @Autowired
    private ApplicationContext applicationContext;

    /**
     * init ConfigService
     *
     * @throws NacosException 错误
     */
    private void initConfigService() throws NacosException {
        // Second check inside the class lock stops two threads that both saw null from each
        // building a client; the no-argument initConfigServer supplies the default server
        // settings.
        if (configService == null) {
            synchronized (ConfigService.class) {
                if (configService == null) {
                    configService = NacosFactory.createConfigService(initConfigServer());
                }
            }
        }
    }

    /**
     * 根据配置信息实例配置实例
     *
     * @return ConfigService配置实例
     * @throws NacosException 错误
     */
    protected ConfigService getConfigInstance() throws NacosException {
        // Returns whichever client is current, so after a server swap all config calls reach the
        // new server.
        if (configService == null) {
            initConfigService();
        }
        return configService;
    }

    /**
     * 清空ConfigService
     */
    public void resetService() {
        // Dropping the reference makes the next getConfigInstance build a new client from the
        // default configuration.
        if (configService != null) {
            configService = null;
        }
    }

    /**
     * 从配置中心拉取配置
     *
     * @param dataId    配置文件的名称
     * @param groupId   配置文件的组
     * @param timeoutMs 超时时间，单位毫秒
     * @return 配置文件的内容
     * @throws NacosException Nacos配置异常
     */
    @Override
    public String pullFromServer(String dataId, String groupId, long timeoutMs) throws NacosException {

        // Fails fast with code 999998 while a server swap holds reLock, rather than reading from a
        // client that is being replaced.
        if (reLock.isLocked()) {
            throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
        }

        return getConfigInstance().getConfig(dataId, groupId, timeoutMs);
    }

    /**
     * The key joins both ids with "@", e.g. "app.xml" and "DEFAULT_GROUP" give
     * "app.xml@DEFAULT_GROUP". A repeated key throws code 999999 before anything reaches Nacos.
     */
    private void cacheListener(String dataId, String groupId, Listener listener) throws NacosException {
        StringBuilder str = new StringBuilder();
        str.append(dataId).append("@").append(groupId);
        if (configListeners.containsKey(str.toString())) {
            throw new NacosException(999999, "监听已存在，不能重复添加！");
        } else {
            configListeners.put(str.toString(), listener);
            configLists.add(str.toString());
        }
    }

    /**
     * Undoes cacheListener for a failed remote call, so a retry with the same ids does not hit the
     * duplicate error.
     */
    private void uncacheListener(String dataId, String groupId) {
        StringBuilder str = new StringBuilder();
        str.append(dataId).append("@").append(groupId);
        configListeners.remove(str.toString());
        configLists.remove(str.toString());
    }

    /**
     * 从配置中心拉取配置同时添加监听器
     *
     * @param dataId    配置文件的名称
     * @param groupId   配置文件的组
     * @param timeoutMs 超时时间，单位毫秒
     * @param listener  监听器回调
     * @return String
     * @throws NacosException Nacos配置异常
     */
    @Override
    public String pullFromServerWithListener(String dataId, String groupId, long timeoutMs, Listener listener) throws NacosException {

        // Same swap guard as pullFromServer; it is checked before caching so nothing is recorded
        // during a swap.
        if (reLock.isLocked()) {
            throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
        }

        // 缓存当前监听对象及监听的key
        cacheListener(dataId, groupId, listener);

        // The listener is cached before the remote call so the swap can replay it. If Nacos
        // throws, the cache entry is rolled back and the exception is rethrown.
        try {
            return getConfigInstance().getConfigAndSignListener(dataId, groupId, timeoutMs, listener);
        } catch (NacosException e) {
            uncacheListener(dataId, groupId);
            throw e;
        }
    }

    /**
     * 添加配置监听
     *
     * @param dataId   配置文件的名称
     * @param groupId  配置文件的组
     * @param listener 监听器回调
     * @throws NacosException Nacos配置异常
     */
    @Override
    public void addListener(String dataId, String groupId, Listener listener) throws NacosException {

        if (reLock.isLocked()) {
            throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
        }

        // 添加监听器，并且缓存当前监听对象及监听的key，添加失败时撤销缓存
        cacheListener(dataId, groupId, listener);
        // Same record-then-rollback order as pullFromServerWithListener, so only listeners Nacos
        // accepted stay cached.
        try {
            getConfigInstance().addListener(dataId, groupId, listener);
        } catch (NacosException e) {
            uncacheListener(dataId, groupId);
            throw e;
        }
    }

    /**
     * 发布配置内容到nacos服务器
     *
     * @param dataId  配置文件的名称
     * @param group   配置文件的组
     * @param content 配置内容
     * @throws NacosException Nacos配置异常
     */
    @Override
    public void pushConfigToServer(String dataId, String group, String content) throws NacosException {

        if (reLock.isLocked()) {
            throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
        }

        // Goes through getConfigInstance, so content is published to the current server, whether
        // default or swapped.
        getConfigInstance().publishConfig(dataId, group, content);
    }

    /**
     * 从Nacos配置中心拉取配置并解析成Ipu配置 class，IPU配置类中必需包含 parseIpuConfig 方法
     *
     * @param dataId        配置文件的名称
     * @param groupId       配置文件的组
     * @param timeoutMs     超时时间，单位毫秒
     * @param targetObject  IPU配置类实例
     * @throws NacosException Nacos配置错误
     * @throws Exception      解析配置错误
     */
    @Override
    public boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs, Object targetObject) throws Exception {
        // The XML is pulled and parsed with UTF-8 before the null check, so fetch or parse errors
        // surface even when targetObject is null. Otherwise the instance method parseIpuConfig
        // receives the parsed content and the source tag "nacos", and the result is true.
        String configXml = pullFromServer(dataId, groupId, timeoutMs);
        Dom4jHelper dh = new Dom4jHelper(configXml, "utf-8");
        if (!Objects.isNull(targetObject)) {
            ReflectUtil.invokeMethod(targetObject, "parseIpuConfig", new Object[] {dh.getAll(), "nacos"});
            return true;
        } else {
            return false;
        }

    }

    @Override
    public boolean pullFromServerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs, String ipuConfigClass) throws Exception {
        // Reports true only when the class's static parseIpuConfig returns a non-null object.
        return syncIpuConfig(pullFromServer(dataId, groupId, timeoutMs), ipuConfigClass) != null;
    }

    @Override
    public Object syncIpuConfig(String xml, String ipuConfigClass) throws Exception {
        // Parses first, then calls the static parseIpuConfig on the class named by ipuConfigClass
        // with the same two arguments; a null class name yields null.
        Dom4jHelper dh = new Dom4jHelper(xml, "utf-8");
        if (!Objects.isNull(ipuConfigClass)) {
            return ReflectUtil.invokeStaticMethod(ipuConfigClass, "parseIpuConfig", new Object[] {dh.getAll(), "nacos"});
        } else {
            return null;
        }
    }

    /**
     * 从Nacos配置中心拉取配置并解析成IPU配置类，同时添加监听器，IPU配置类中必需包含 parseIpuConfig 方法
     *
     * @param dataId        配置文件的名称
     * @param groupId       配置文件的组
     * @param timeoutMs     超时时间，单位毫秒
     * @param listener      监听器回调
     * @param targetObject  IPU配置类实例
     * @throws NacosException Nacos异常错误
     * @throws Exception      解析配置错误
     */
    @Override
    public boolean pullFromServerWithListenerAndSyncIpuConfig(String dataId, String groupId, long timeoutMs, Listener listener, Object targetObject) throws Exception {
        // The listener is registered and cached even when targetObject is null and false is
        // returned, so a later call with the same ids fails as a duplicate.
        String configXml = pullFromServerWithListener(dataId, groupId, timeoutMs, listener);
        Dom4jHelper dh = new Dom4jHelper(configXml, "utf-8");
        if (!Objects.isNull(targetObject)) {
            ReflectUtil.invokeMethod(targetObject, "parseIpuConfig", new Object[] {dh.getAll(), "nacos"});
            return true;
        } else {
            return false;
        }
    }

    /**
     * 注销实例
     *
     * @param service 注销实例的相关信息
     * @throws NacosException Nacos异常错误
     */
    @Override
    public void deRegisterService(NacosService service) throws Exception {

        // The instance and connection Properties are rebuilt from the same inputs registerService
        // uses. The instanceId and the client lookup therefore match the registration being
        // undone.
        try {

            if (reLock.isLocked()) {
                throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
            }

            // 初始化实例信息
            Instance instance = initInstance(service);
            Properties properties = initRegisterServer(service.getDiscoveryServer());

            // The cache entry is removed before the remote call, so it is gone even if
            // deregistration then throws.
            uncacheService(service);

            // A service on the default discovery address uses the shared client. Any other address
            // uses the client cached for these Properties, which must be the one that registered
            // it for its heartbeat to stop. The discovery server must be non-null here because it
            // is dereferenced.
            if (Objects.equals(ipuNacosConfig.getDiscoveryServerAddr(), service.getDiscoveryServer().getServerAddr())) {
                getNamingService(properties).deregisterInstance(service.getServiceName(), instance);
            } else {
                getDefineNamingService(properties).deregisterInstance(service.getServiceName(), instance);
            }

        } catch (Exception e) {
            log.error("deRegisterService error:" + e.toString());
            throw e;
        }

    }

    /**
     * put replaces any earlier service under the same key, while the list check keeps each key
     * once.
     */
    private void cacheService(NacosService service) {
        StringBuilder str = new StringBuilder();
        str.append(service.getServiceName()).append("-").append(service.getDiscoveryServer().getServerAddr());
        serviceMaps.put(str.toString(), service);
        if (!serviceNames.contains(str.toString())) {
            serviceNames.add(str.toString());
        }
    }

    /**
     * The two-argument remove only drops the map entry if it still maps to this same object. The
     * list key is removed regardless.
     */
    private void uncacheService(NacosService service) {
        StringBuilder str = new StringBuilder();
        str.append(service.getServiceName()).append("-").append(service.getDiscoveryServer().getServerAddr());
        serviceMaps.remove(str.toString(), service);
        serviceNames.remove(str.toString());
    }

    /**
     * 注册实例
     *
     * @param service 注册实例的相关信息
     * @throws NacosException Nacos异常错误
     */
    @Override
    public void registerService(NacosService service) throws Exception {

        try {

            if (reLock.isLocked()) {
                throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
            }

            // 初始化实例信息
            Instance instance = initInstance(service);
            Properties properties = initRegisterServer(service.getDiscoveryServer());

            // Cached before the remote call, so the discovery swap can re-register it later.
            cacheService(service);

            // Same address test as deRegisterService: a match goes to the shared default client,
            // anything else to a per-Properties client.
            if (Objects.equals(ipuNacosConfig.getDiscoveryServerAddr(), service.getDiscoveryServer().getServerAddr())) {
                // 服务注册到discoveryServer
                getNamingService(properties).registerInstance(service.getServiceName(), instance);
            } else {
                getDefineNamingService(properties).registerInstance(service.getServiceName(), instance);
            }

        } catch (Exception e) {
            log.error("registerService error:" + e.toString());
            throw e;
        }
    }

    /**
     * 初始化Instance实例名称信息
     *
     * @param service 注册实例的相关信息
     * @return 注册实例的相关信息
     */
    private Instance initInstance(NacosService service) {
        // An empty client IP falls back to the configured register IP. If that lookup throws
        // SocketException, the error is logged and the IP stays unset.
        Instance instance = new Instance();
        try {
            instance.setIp(StringUtil.isEmpty(service.getClientIp()) ? ipuNacosConfig.getRegisterClientIp() : service.getClientIp());
        } catch (SocketException e) {
            log.error("set client ip error:" + e.toString());
        }
        // A port of zero or below falls back to the configured register port; the value is
        // narrowed to int.
        instance.setPort((int) (service.getClientPort() <= 0 ? ipuNacosConfig.getRegisterClientPort() : service.getClientPort()));
        instance.setWeight(service.getServiceWeight());
        instance.setEnabled(true);
        if (service.getDiscoveryServer() != null) {
            instance.setInstanceId(instance.getIp() + "#" + instance.getPort() + "#" + service.getDiscoveryServer().getNamespaces() + "#" + service.getGroupName() + "@@" + service.getServiceName());
        } else {
            instance.setInstanceId(instance.getIp() + "#" + instance.getPort() + "#" + "DEFAULT" + "#" + service.getGroupName() + "@@" + service.getServiceName());
        }

        instance.setServiceName(service.getServiceName());
        instance.setClusterName(service.getClusterName());
        return instance;
    }

    /**
     * The Properties are used only when the shared client is first created. Later calls return
     * that client whatever Properties they pass.
     */
    private NamingService getNamingService(Properties properties) throws NacosException {
        if (namingService == null){
            synchronized (NamingService.class){
                if (namingService == null){
                    namingService  = createNamingService(properties);
                }
            }
        }
        return namingService;
    }

    private NamingService getDefineNamingService(Properties properties) throws NacosException {
        // Holding the map's monitor across get and put stops two callers with equal Properties
        // from creating two clients.
        synchronized (defineNamingServices) {
            // Properties compare by their entries, so two servers with the same address but
            // different retry or timeout settings map to separate clients.
            NamingService nacosNamingService = defineNamingServices.get(properties);
            if (nacosNamingService == null) {
                nacosNamingService = createNamingService(properties);
                defineNamingServices.put(properties, nacosNamingService);
            }
            return nacosNamingService;
        }
    }

    private NamingService createNamingService(Properties properties) throws NacosException {
        return  NacosFactory.createNamingService(properties);
    }

    /**
     * 初始化配置中心server信息
     *
     * @return 配置中心server信息
     */
    private Properties initConfigServer() {
        // Credentials are added only when non-empty. The namespace is always put, and Properties
        // rejects null values, so the configured namespace must not be null.
        Properties properties = new Properties();
        properties.put(PropertyKeyConst.SERVER_ADDR, ipuNacosConfig.getConfigServerAddr());
        if (!StringUtil.isEmpty(ipuNacosConfig.getConfigUsername())) {
            properties.put(PropertyKeyConst.USERNAME, ipuNacosConfig.getConfigUsername());
        }
        if (!StringUtil.isEmpty(ipuNacosConfig.getConfigPassword())) {
            properties.put(PropertyKeyConst.PASSWORD, ipuNacosConfig.getConfigPassword());
        }
        properties.put(PropertyKeyConst.NAMESPACE, ipuNacosConfig.getConfigNamespace());
        return properties;
    }

    /**
     * 初始化配置中心server信息
     *
     * @param server 配置中心server信息
     * @return NacosServer信息
     */
    private Properties initConfigServer(Server server) {
        // With no server given, only the default config address is set, with no credentials or
        // namespace.
        Properties properties = new Properties();
        if (server != null) {
            properties.put(PropertyKeyConst.SERVER_ADDR, server.getServerAddr());
            if (!StringUtil.isEmpty(server.getUserName())) {
                properties.put(PropertyKeyConst.USERNAME, server.getUserName());
            }
            if (!StringUtil.isEmpty(server.getDesUserPassword())) {
                properties.put(PropertyKeyConst.PASSWORD, server.getDesUserPassword());
            }
            if (!StringUtil.isEmpty(server.getNamespaces())) {
                properties.put(PropertyKeyConst.NAMESPACE, server.getNamespaces());
            }
        } else {
            properties.put(PropertyKeyConst.SERVER_ADDR, ipuNacosConfig.getConfigServerAddr());
        }
        return properties;
    }

    /**
     * 初始化注册中心server信息
     *
     * @param server 注册中心server信息
     * @return NacosServer信息
     */
    private Properties initRegisterServer(DiscoveryServer server) {
        // An empty namespace falls back to the default discovery namespace. The retry, encoding,
        // long-poll and remote-sync values are put unconditionally, so the DiscoveryServer must
        // supply non-null values for each of them.
        Properties properties = new Properties();
        if (server != null) {
            properties.put(PropertyKeyConst.SERVER_ADDR, server.getServerAddr());
            if (!StringUtil.isEmpty(server.getUserName())) {
                properties.put(PropertyKeyConst.USERNAME, server.getUserName());
            }
            if (!StringUtil.isEmpty(server.getDesUserPassword())) {
                properties.put(PropertyKeyConst.PASSWORD, server.getDesUserPassword());
            }
            properties.put(PropertyKeyConst.NAMESPACE,
                    StringUtil.isEmpty(server.getNamespaces()) ? ipuNacosConfig.getDiscoveryNamespace() : server.getNamespaces());
            /*
             * 设置与配置中心链接失败时允许重试次数
             */
            properties.put(PropertyKeyConst.MAX_RETRY, server.getMaxRetry());
            /*
             * 设置每次重试时间间隔，单位毫秒
             */
            properties.put(PropertyKeyConst.CONFIG_RETRY_TIME, server.getConfigRetryTime());
            /*
             * 设置与服务器端请求响应默认编码方式
             */
            properties.put(PropertyKeyConst.ENCODE, server.getEncode());
            /*
             * 设置长连接超时时间，单位毫秒
             */
            properties.put(PropertyKeyConst.CONFIG_LONG_POLL_TIMEOUT,
                    server.getConfigLongPollTimeout());
            /*
             * 设置本地缓存策略
             */
            properties.put(PropertyKeyConst.ENABLE_REMOTE_SYNC_CONFIG,
                    server.getEnableRemoteSyncConfig());
        } else {
            // A null server yields Properties holding only the default discovery address, which
            // differ from those of a filled-in server at the same address.
            properties.put(PropertyKeyConst.SERVER_ADDR, ipuNacosConfig.getDiscoveryServerAddr());
        }
        return properties;
    }

    /**
     * 获取默认的NacosServer信息
     *
     * @return NacosServer信息
     */
    @Override
    public DiscoveryServer getDefaultRegisterServer() {

        // Carries the default address, credentials and namespace; registering with it therefore
        // takes the shared-client branch, because the address equals the configured discovery
        // address.
        DiscoveryServer server = new DiscoveryServer();

        server.setServerAddr(ipuNacosConfig.getDiscoveryServerAddr());
        server.setUserName(ipuNacosConfig.getDiscoveryUsername());
        server.setDesUserPassword(ipuNacosConfig.getDiscoveryPassword());
        server.setNamespaces(ipuNacosConfig.getDiscoveryNamespace());

        return server;
    }

    @Override
    public NacosService getDefaultRegisterService() {

        // No discovery server is set on the result, so the caller must attach one before
        // registerService, which dereferences it. An IP lookup failure is only logged and leaves
        // the IP empty, which initInstance then fills from configuration again.
        NacosService nacosService = new NacosService();

        nacosService.setServiceName(ipuNacosConfig.getRegisterServiceName());
        try {
            nacosService.setClientIp(ipuNacosConfig.getRegisterClientIp());
        } catch (SocketException e) {
            log.error("get client ip error:" + e.toString());
        }
        nacosService.setClientPort(ipuNacosConfig.getRegisterClientPort());
        nacosService.setClusterName(ipuNacosConfig.getDiscoveryClusterName());
        nacosService.setGroupName(ipuNacosConfig.getRegisterGroup());
        nacosService.setServiceWeight(ipuNacosConfig.getRegisterWeight());

        return nacosService;
    }

    @Override
    public NacosService getRegisterService(String serviceName, String serverAddr) throws NacosException {

        // Lookups also fail fast during a swap, because the cached entries are rewritten then.
        if (reLock.isLocked()) {
            throw new NacosException(999998, "正在进行替换配置中心，请在替换完成后再操作！");
        }

        // Builds the same "serviceName-serverAddr" key as cacheService, so both arguments must
        // match the registered values exactly.
        StringBuilder str = new StringBuilder();
        str.append(serviceName).append("-").append(serverAddr);

        return serviceMaps.get(str.toString());
    }

    @Override
    public void registerDefineConfigServer(Server server, boolean syncListener) throws Exception {

        // Held until finally so no config call runs between removing listeners from the old client
        // and re-adding them to the new one.
        reLock.lock();

        try {
            if (syncListener) {
                configLists.forEach(listenerKey -> {
                    if (!StringUtil.isEmpty(listenerKey)) {
                        // Splits the key at the first "@", so a dataId that contains "@" would be
                        // split at the wrong place. A failed removal is logged and the loop moves
                        // on.
                        String dataId = listenerKey.substring(0, listenerKey.indexOf("@"));
                        String groupId = listenerKey.substring(listenerKey.indexOf("@") + 1);
                        try {
                            getConfigInstance().removeListener(dataId, groupId, configListeners.get(listenerKey));
                        } catch (NacosException e) {
                            log.error("removeListener error:" + e.toString());
                        }
                    }
                });

            }

            // 服务实例引用清空
            DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext.getAutowireCapableBeanFactory();
            // The singleton must be destroyed before registerSingleton, which throws if the name
            // is still registered.
            beanFactory.destroySingleton("configService");

            // Assigned directly, bypassing the lazy init, so the following getConfigInstance calls
            // return the new client. A null server connects to the default config address only.
            configService = NacosFactory.createConfigService(initConfigServer(server));
            beanFactory.registerSingleton("configService", configService);

            if (syncListener) {
                // Each cached listener is re-added to the new client; failures are logged per key,
                // and the caches keep every key either way.
                configLists.forEach(listenerKey -> {
                    if (!StringUtil.isEmpty(listenerKey)) {
                        String dataId = listenerKey.substring(0, listenerKey.indexOf("@"));
                        String groupId = listenerKey.substring(listenerKey.indexOf("@") + 1);
                        try {
                            getConfigInstance().addListener(dataId, groupId, configListeners.get(listenerKey));
                        } catch (NacosException e) {
                            log.error("addListener error:" + e.toString());
                        }
                    }
                });
            }
        } catch (Exception e) {
            log.error("error:" + e.toString());
            throw e;
        } finally {
            reLock.unlock();
        }
    }

    @Override
    public void registerDefineDiscoveryServer(DiscoveryServer server, boolean syncService) throws Exception {

        reLock.lock();

        try {
            DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext.getAutowireCapableBeanFactory();
            // The new shared client comes from getDefineNamingService, so later registerService
            // calls that target the same server settings reuse this exact client.
            beanFactory.destroySingleton("namingService");

            namingService  = getDefineNamingService(initRegisterServer(server));
            beanFactory.registerSingleton("namingService", namingService);

            // Services stay registered on the old server, since nothing is deregistered from it
            // here.
            if (syncService) {
                // Iterates a copy because cacheService adds keys to serviceNames inside the loop.
                // The new address makes a new key, while the old key still points to the same, now
                // changed, service object.
                List<String> oldServiceNames = new ArrayList<String>();
                oldServiceNames.addAll(serviceNames);
                oldServiceNames.forEach(serviceName -> {
                    NacosService service = serviceMaps.get(serviceName);
                    service.setDiscoveryServer(server);
                    cacheService(service);
                    try {
                        // Registered straight on the new shared client. A NacosException is logged
                        // per service so the remaining services are still attempted.
                        namingService.registerInstance(service.getServiceName(), initInstance(service));
                    } catch (NacosException e) {
                        log.error("registerInstance error:" + e.toString());
                    }
                });

            }
        } catch (Exception e) {
            log.error("error:" + e.toString());
            throw e;
        } finally {
            reLock.unlock();
        }

    }

    /**
     * Runs on bean destruction and only empties the local caches. It neither deregisters instances
     * nor removes listeners from Nacos.
     */
    @PreDestroy
    public void cleanConfig(){

        serviceMaps.clear();
        serviceNames.clear();
        configListeners.clear();
        configLists.clear();

    }

}
