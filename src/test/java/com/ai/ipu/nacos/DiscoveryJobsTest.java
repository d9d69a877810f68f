package com.ai.ipu.nacos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ai.ipu.nacos.entity.DiscoveryServer;
import com.ai.ipu.nacos.entity.NacosService;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.NacosStandInServer;

/**
 * 注册中心：注册，注销，切换注册中心，关闭时清空缓存
 */
public class DiscoveryJobsTest {

    private NacosStandInServer nacos;
    private String serverAddr;
    private AnnotationConfigApplicationContext context;
    private INacosService service;

    @Before
    public void start() throws Exception {
        nacos = new NacosStandInServer(0);
        serverAddr = "127.0.0.1:" + nacos.getPort();
        context = NacosContexts.start("nacos.discovery.server-addr=" + serverAddr,
                "nacos.discovery.cluster-name=c1", "nacos.discovery.register.service-name=orders",
                "nacos.discovery.register.ip=127.0.0.1", "nacos.discovery.register.port=9000");
        service = context.getBean(INacosService.class);
    }

    @After
    public void stop() {
        context.close();
        nacos.stop();
    }

    @Test
    public void serviceIsRegistered() throws Exception {
        NacosService registered = registerDefault();
        JsonNode hosts = hosts(nacos);
        assertEquals(1, hosts.size());
        assertEquals("127.0.0.1", hosts.get(0).get("ip").asText());
        assertEquals(9000, hosts.get(0).get("port").asInt());
        assertEquals("c1", hosts.get(0).get("clusterName").asText());
        // assertSame: looking up by service name and server address must return the very object
        // that was registered.
        assertSame(registered, service.getRegisterService("orders", serverAddr));
    }

    @Test
    public void serviceIsDeregistered() throws Exception {
        service.deRegisterService(registerDefault());
        assertEquals(0, hosts(nacos).size());
        assertNull(service.getRegisterService("orders", serverAddr));
    }

    @Test
    public void serviceOnAnotherServerIsRegisteredThere() throws Exception {
        NacosStandInServer other = new NacosStandInServer(0);
        try {
            NacosService nacosService = service.getDefaultRegisterService();
            DiscoveryServer server = new DiscoveryServer();
            server.setServerAddr("127.0.0.1:" + other.getPort());
            nacosService.setDiscoveryServer(server);
            service.registerService(nacosService);
            assertEquals(1, hosts(other).size());
            // The DiscoveryServer set on the service wins over the default one, so the instance
            // lands only on other.
            assertEquals(0, hosts(nacos).size());
            service.deRegisterService(nacosService);
            assertEquals(0, hosts(other).size());
            // 注册所用客户端的心跳（每 5 秒）不得把已注销的实例再注册回去
            Thread.sleep(6000);
            assertEquals(0, hosts(other).size());
        } finally {
            other.stop();
        }
    }

    @Test
    public void servicesMoveToNewDiscoveryServer() throws Exception {
        NacosService registered = registerDefault();
        NacosStandInServer other = new NacosStandInServer(0);
        try {
            DiscoveryServer server = new DiscoveryServer();
            server.setServerAddr("127.0.0.1:" + other.getPort());
            service.registerDefineDiscoveryServer(server, true);
            // Switching with registerDefineDiscoveryServer re-registers the existing orders
            // instance on the new server, and the registry then files it under the new address.
            assertEquals(9000, hosts(other).get(0).get("port").asInt());
            assertSame(registered, service.getRegisterService("orders", server.getServerAddr()));
            service.deRegisterService(registered);
            // The server answers beats with clientBeatInterval 5000, so six seconds covers at
            // least one beat that could re-add the deregistered instance.
            Thread.sleep(6000);
            assertEquals(0, hosts(other).size());
        } finally {
            other.stop();
        }
    }

    @Test
    public void closingContextCleansCaches() throws Exception {
        registerDefault();
        context.close();
        // Closing the context alone, with no deregister call, must leave the lookup empty.
        assertNull(service.getRegisterService("orders", serverAddr));
    }

    /**
     * Takes the default service built from settings and registers it on the default server.
     */
    private NacosService registerDefault() throws Exception {
        NacosService nacosService = service.getDefaultRegisterService();
        nacosService.setDiscoveryServer(service.getDefaultRegisterServer());
        service.registerService(nacosService);
        return nacosService;
    }

    /**
     * Reads the hosts array for orders in the default namespace and group from the list endpoint;
     * an empty array means no instance is registered.
     */
    private static JsonNode hosts(NacosStandInServer server) throws Exception {
        URL list = new URL("http://127.0.0.1:" + server.getPort() + "/nacos/v1/ns/instance/list?serviceName=orders");
        return new ObjectMapper().readTree(list).get("hosts");
    }
}
