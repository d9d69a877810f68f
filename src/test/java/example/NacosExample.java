/*
 * Command-line demo that starts the library's Spring context with service name example-service and
 * port 8080, publishes args[0], args[1] and args[2] as dataId, group and content, prints what
 * reads back, then registers and deregisters the default service. Fewer than three arguments throw
 * ArrayIndexOutOfBoundsException inside the try, so the context is still closed.
 */
package example;

import com.ai.ipu.nacos.INacosService;
import com.ai.ipu.nacos.entity.NacosService;

import java.util.Properties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * 示例：像应用那样建立 Spring 上下文，发布并读回参数给出的配置（dataId group content），注册再注销默认服务。
 * 服务地址用缺省的 127.0.0.1:8848，可用 -Dipu.nacos.server-addr 改。
 */
public class NacosExample {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        settings.put("nacos.discovery.register.service-name", "example-service");
        settings.put("nacos.discovery.register.port", "8080");
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("application", settings));
        context.scan("com.ai.ipu.nacos");
        context.refresh();
        try {
            INacosService nacos = context.getBean(INacosService.class);
            nacos.pushConfigToServer(args[0], args[1], args[2]);
            System.out.println("config " + args[0] + "@" + args[1] + ": " + nacos.pullFromServer(args[0], args[1], 3000));

            NacosService service = nacos.getDefaultRegisterService();
            // The default server is attached before registering, and the print below reads the
            // address back from it.
            service.setDiscoveryServer(nacos.getDefaultRegisterServer());
            nacos.registerService(service);
            System.out.println("registered " + service.getServiceName() + " " + service.getClientIp() + ":"
                    + service.getClientPort() + " on " + service.getDiscoveryServer().getServerAddr());
            nacos.deRegisterService(service);
            System.out.println("deregistered " + service.getServiceName());
        } finally {
            context.close();
        }
    }
}
