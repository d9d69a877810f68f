/*
 * Checks that the INacosService bean takes its default discovery server and default registered
 * service from nacos.discovery.* settings and falls back to fixed defaults when they are absent.
 * The system property ipu.nacos.server-addr also overrides the address; the @After method clears
 * it so it cannot leak into other tests.
 */
package com.ai.ipu.nacos;

import static org.junit.Assert.assertEquals;

import com.ai.ipu.nacos.config.IpuNacosConfig;
import com.ai.ipu.nacos.entity.DiscoveryServer;
import com.ai.ipu.nacos.entity.NacosService;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 启动，由配置得到默认注册服务
 */
public class SettingsTest {

    @After
    public void clearOverride() {
        System.clearProperty("ipu.nacos.server-addr");
    }

    @Test
    public void contextHandsOutServiceWithConfig() {
        // Only the discovery address is set; it comes back unchanged from
        // getDefaultRegisterServer.
        try (AnnotationConfigApplicationContext context = NacosContexts.start("nacos.discovery.server-addr=127.0.0.9:8848")) {
            assertEquals("127.0.0.9:8848", context.getBean(INacosService.class).getDefaultRegisterServer().getServerAddr());
        }
    }

    @Test
    public void defaultsComeFromSettings() {
        try (AnnotationConfigApplicationContext context = NacosContexts.start(
                "nacos.discovery.server-addr=127.0.0.9:8848", "nacos.discovery.namespace=dev",
                "nacos.discovery.username=nacos", "nacos.discovery.cluster-name=c1",
                "nacos.discovery.register.group=g1", "nacos.discovery.register.service-name=svc",
                "nacos.discovery.register.ip=127.0.0.5", "nacos.discovery.register.port=9000",
                "nacos.discovery.register.weight=0.5")) {
            INacosService service = context.getBean(INacosService.class);
            DiscoveryServer server = service.getDefaultRegisterServer();
            assertEquals("127.0.0.9:8848", server.getServerAddr());
            assertEquals("dev", server.getNamespaces());
            assertEquals("nacos", server.getUserName());
            NacosService nacosService = service.getDefaultRegisterService();
            assertEquals("svc", nacosService.getServiceName());
            assertEquals("g1", nacosService.getGroupName());
            assertEquals("c1", nacosService.getClusterName());
            assertEquals("127.0.0.5", nacosService.getClientIp());
            assertEquals(9000, nacosService.getClientPort());
            // The delta 0.0 demands the weight 0.5 exactly as set.
            assertEquals(0.5, nacosService.getServiceWeight(), 0.0);

            System.setProperty("ipu.nacos.server-addr", "127.0.0.7:8848");
            // Set after the context has started, the property still changes the next
            // getDefaultRegisterServer result, so the address is not fixed at startup.
            assertEquals("127.0.0.7:8848", service.getDefaultRegisterServer().getServerAddr());
        }
    }

    @Test
    public void defaultsWithoutSettings() {
        try (AnnotationConfigApplicationContext context = NacosContexts.start(
                "nacos.discovery.register.weight=1.5")) {
            IpuNacosConfig config = context.getBean(IpuNacosConfig.class);
            INacosService service = context.getBean(INacosService.class);
            assertEquals("127.0.0.1:8848", service.getDefaultRegisterServer().getServerAddr());
            assertEquals("public", service.getDefaultRegisterServer().getNamespaces());
            assertEquals("public", config.getConfigNamespace());
            assertEquals("127.0.0.1", config.getConfigServerIp());
            assertEquals(8848, config.getConfigServerPort());
            // Weight 1.5 is set yet 1.0 comes back, the same as in the second context below where
            // no weight is set at all.
            assertEquals(1.0, service.getDefaultRegisterService().getServiceWeight(), 0.0);
        }
        try (AnnotationConfigApplicationContext context = NacosContexts.start()) {
            assertEquals(1.0, context.getBean(INacosService.class).getDefaultRegisterService().getServiceWeight(), 0.0);
        }
    }
}
