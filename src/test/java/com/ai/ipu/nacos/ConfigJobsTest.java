/*
 * Exercises the configuration side of INacosService against a NacosStandInServer on a free port,
 * with a Spring context pointed at it through nacos.config.server-addr; both are created before
 * and shut down after each test. The tests publish and read configs, attach listeners that drop
 * every received content into a queue, hand XML content to an IPU config object or a static parser
 * class, and switch the config server at run time.
 */
package com.ai.ipu.nacos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ai.ipu.nacos.entity.Server;
import com.ai.ipu.nacos.service.IpuNacosServiceImpl;
import com.alibaba.nacos.api.config.listener.AbstractListener;
import com.alibaba.nacos.api.config.listener.Listener;
import com.alibaba.nacos.api.exception.NacosException;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.NacosStandInServer;

/**
 * 配置中心：发布，读取，监听，同步 IPU 配置，切换配置中心
 */
public class ConfigJobsTest {

    /**
     * The assertions expect this XML to reach parseIpuConfig as a map holding the root attribute
     * name="app" and the child text timeout="30".
     */
    private static final String XML = "<config name=\"app\"><timeout>30</timeout></config>";

    private NacosStandInServer nacos;
    private AnnotationConfigApplicationContext context;
    private INacosService service;

    @Before
    public void start() throws Exception {
        nacos = new NacosStandInServer(0);
        context = NacosContexts.start("nacos.config.server-addr=127.0.0.1:" + nacos.getPort());
        service = context.getBean(INacosService.class);
    }

    @After
    public void stop() {
        context.close();
        nacos.stop();
    }

    @Test
    public void publishedConfigIsRead() throws Exception {
        service.pushConfigToServer("app.properties", "G", "k=v");
        assertEquals("k=v", service.pullFromServer("app.properties", "G", 3000));
        assertNull(service.pullFromServer("never.properties", "G", 3000));
    }

    @Test
    public void listenerHearsPublishes() throws Exception {
        BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
        service.addListener("watched", "G", listener(heard));
        service.pushConfigToServer("watched", "G", "v1");
        // poll waits up to ten seconds for the long-poll listener to deliver; on timeout it
        // returns null and the assertion fails.
        assertEquals("v1", heard.poll(10, TimeUnit.SECONDS));
        service.pushConfigToServer("watched", "G", "v2");
        assertEquals("v2", heard.poll(10, TimeUnit.SECONDS));

        try {
            // watched@G already has a listener, so adding a second one must throw NacosException
            // with code 999999.
            service.pullFromServerWithListener("watched", "G", 3000, listener(heard));
            fail("a second listener on watched@G must be refused");
        } catch (NacosException e) {
            assertEquals(999999, e.getErrCode());
        }

        // 添加失败（dataId 不合法）不留缓存：重试得到同样的错误，而不是"监听已存在"
        for (int i = 0; i < 2; i++) {
            try {
                service.pullFromServerWithListener("bad id", "G", 3000, listener(heard));
                fail("an invalid dataId must be refused");
            } catch (NacosException e) {
                assertEquals(NacosException.CLIENT_INVALID_PARAM, e.getErrCode());
            }
        }
    }

    @Test
    public void xmlConfigIsHandedToIpuConfig() throws Exception {
        service.pushConfigToServer("ipu.xml", "G", XML);
        IpuConfig target = new IpuConfig();
        // The cast to Object picks the overload taking a target object, not the one taking a class
        // name String used below.
        assertTrue(service.pullFromServerAndSyncIpuConfig("ipu.xml", "G", 3000, (Object) target));
        assertEquals("app", target.config.get("name"));
        assertEquals("30", target.config.get("timeout"));
        assertEquals("nacos", target.source);
        // A null target makes the sync return false instead of throwing.
        assertFalse(service.pullFromServerAndSyncIpuConfig("ipu.xml", "G", 3000, (Object) null));

        assertTrue(service.pullFromServerAndSyncIpuConfig("ipu.xml", "G", 3000, StaticIpuConfig.class.getName()));
        // The static parser's return value comes back: timeout "30" joined with source "nacos"
        // gives "30@nacos".
        assertEquals("30@nacos", service.syncIpuConfig(XML, StaticIpuConfig.class.getName()));

        BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
        IpuConfig watched = new IpuConfig();
        // Both apply here: the current XML is parsed into watched at once, and a later publish
        // reaches the listener as raw text.
        assertTrue(service.pullFromServerWithListenerAndSyncIpuConfig("ipu.xml", "G", 3000, listener(heard), watched));
        assertEquals("30", watched.config.get("timeout"));
        service.pushConfigToServer("ipu.xml", "G", "<config/>");
        assertEquals("<config/>", heard.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void configServerSwitchesAtRunTime() throws Exception {
        NacosStandInServer other = new NacosStandInServer(0);
        try {
            BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
            // The listener is attached before the switch, so hearing the publish below shows it is
            // expected to follow the config client to the other server.
            service.addListener("moved", "G", listener(heard));
            Server server = new Server();
            server.setServerAddr("127.0.0.1:" + other.getPort());
            service.registerDefineConfigServer(server, true);

            service.pushConfigToServer("moved", "G", "on other");
            assertEquals("on other", heard.poll(10, TimeUnit.SECONDS));
            assertEquals("on other", service.pullFromServer("moved", "G", 3000));

            // After resetService the value published only on the other server must no longer be
            // visible.
            context.getBean(IpuNacosServiceImpl.class).resetService();
            assertNull(service.pullFromServer("moved", "G", 3000));
        } finally {
            other.stop();
        }
    }

    /**
     * Listener that appends every received content to heard, so tests can wait on the queue with a
     * timeout instead of sleeping.
     */
    private static Listener listener(final BlockingQueue<String> heard) {
        return new AbstractListener() {
            @Override
            public void receiveConfigInfo(String configInfo) {
                heard.add(configInfo);
            }
        };
    }

    /**
     * 调用方的 IPU 配置类
     */
    public static class IpuConfig {
        Map<String, Object> config;
        String source;

        public void parseIpuConfig(Map<String, Object> config, String source) {
            this.config = config;
            this.source = source;
        }
    }

    public static class StaticIpuConfig {
        public static Object parseIpuConfig(Map<String, Object> config, String source) {
            return config.get("timeout") + "@" + source;
        }
    }
}
