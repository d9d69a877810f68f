package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;

/**
 * 替身（stand-in）：代替 Nacos 服务端，在回环地址上只应答 nacos-client 1.4.6 为本项目的功能发出的 HTTP 请求：
 * 配置的读取、发布与长轮询监听，实例的注册、注销、心跳与列表。数据只保存在内存中。
 * 启动：main 的参数为端口，缺省 8848。
 */
public class NacosStandInServer {

    private static final String LINE = "\u0001";
    private static final String WORD = "\u0002";

    /** 配置内容，键为 tenant、group、dataId */
    private final Map<String, String> configs = new ConcurrentHashMap<String, String>();
    /** 实例，键为 namespaceId@@group@@serviceName，再按 ip:port:cluster */
    private final Map<String, Map<String, Map<String, Object>>> services = new ConcurrentHashMap<String, Map<String, Map<String, Object>>>();

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public NacosStandInServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/nacos/v1/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        NacosStandInServer standIn = new NacosStandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8848);
        System.out.println("Nacos stand-in server on 127.0.0.1:" + standIn.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> params = params(exchange);
            String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            switch (route) {
                case "GET /nacos/v1/cs/configs":
                    String content = configs.get(configKey(params.get("tenant"), params.get("group"), params.get("dataId")));
                    reply(exchange, content == null ? 404 : 200, content == null ? "config data not exist" : content);
                    break;
                case "POST /nacos/v1/cs/configs":
                    synchronized (configs) {
                        configs.put(configKey(params.get("tenant"), params.get("group"), params.get("dataId")), params.get("content"));
                        configs.notifyAll();
                    }
                    reply(exchange, 200, "true");
                    break;
                case "POST /nacos/v1/cs/configs/listener":
                    reply(exchange, 200, URLEncoder.encode(awaitChange(exchange, params.get("Listening-Configs")), "UTF-8"));
                    break;
                case "POST /nacos/v1/ns/instance":
                    Map<String, Object> instance = new LinkedHashMap<String, Object>();
                    instance.put("serviceName", params.get("serviceName"));
                    instance.put("ip", params.get("ip"));
                    instance.put("port", Integer.parseInt(params.get("port")));
                    instance.put("weight", Double.parseDouble(params.get("weight")));
                    instance.put("clusterName", params.get("clusterName"));
                    instance.put("healthy", Boolean.parseBoolean(params.get("healthy")));
                    instance.put("enabled", Boolean.parseBoolean(params.get("enable")));
                    instance.put("ephemeral", Boolean.parseBoolean(params.get("ephemeral")));
                    instances(params).put(instanceKey(params), instance);
                    reply(exchange, 200, "ok");
                    break;
                case "DELETE /nacos/v1/ns/instance":
                    instances(params).remove(instanceKey(params));
                    reply(exchange, 200, "ok");
                    break;
                case "PUT /nacos/v1/ns/instance/beat":
                    boolean known = instances(params).containsKey(instanceKey(params));
                    reply(exchange, 200, "{\"clientBeatInterval\":5000,\"code\":" + (known ? 10200 : 20404) + "}");
                    break;
                case "GET /nacos/v1/ns/instance/list":
                    Map<String, Object> list = new LinkedHashMap<String, Object>();
                    list.put("name", params.get("serviceName"));
                    list.put("clusters", "");
                    list.put("cacheMillis", 10000);
                    list.put("hosts", new ArrayList<Object>(instances(params).values()));
                    reply(exchange, 200, new ObjectMapper().writeValueAsString(list));
                    break;
                default:
                    reply(exchange, 404, "no such api: " + route);
            }
        } catch (InterruptedException e) {
            exchange.close();
        } catch (RuntimeException e) {
            reply(exchange, 500, e.toString());
        }
    }

    /**
     * 长轮询：返回 MD5 与所存内容不同的配置，无变化时挂起到有变化或超时前（客户端要求不挂起时立即返回）
     */
    private String awaitChange(HttpExchange exchange, String listening) throws InterruptedException {
        String timeout = exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout");
        long deadline = System.currentTimeMillis() + (timeout == null ? 0 : Long.parseLong(timeout) - 500);
        boolean hangUp = !"true".equals(exchange.getRequestHeaders().getFirst("Long-Pulling-Timeout-No-Hangup"));
        synchronized (configs) {
            while (true) {
                StringBuilder changed = new StringBuilder();
                for (String line : listening.split(LINE)) {
                    String[] words = line.split(WORD, -1);
                    String tenant = words.length > 3 ? words[3] : null;
                    String content = configs.get(configKey(tenant, words[1], words[0]));
                    if (!words[2].equals(content == null ? "" : DigestUtils.md5Hex(content.getBytes(StandardCharsets.UTF_8)))) {
                        changed.append(words[0]).append(WORD).append(words[1]);
                        changed.append(tenant == null ? "" : WORD + tenant).append(LINE);
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (changed.length() > 0 || !hangUp || left <= 0) {
                    return changed.toString();
                }
                configs.wait(left);
            }
        }
    }

    private static String configKey(String tenant, String group, String dataId) {
        return (tenant == null ? "" : tenant) + WORD + group + WORD + dataId;
    }

    /**
     * 请求所指服务的实例表
     */
    private Map<String, Map<String, Object>> instances(Map<String, String> params) {
        return services.computeIfAbsent(serviceKey(params), k -> new ConcurrentHashMap<String, Map<String, Object>>());
    }

    private static String serviceKey(Map<String, String> params) {
        String serviceName = params.get("serviceName");
        return params.getOrDefault("namespaceId", "public") + "@@"
                + (serviceName.contains("@@") ? serviceName : "DEFAULT_GROUP@@" + serviceName);
    }

    private static String instanceKey(Map<String, String> params) {
        return params.get("ip") + ":" + params.get("port") + ":" + params.get("clusterName");
    }

    /**
     * 查询串与表单体中的参数
     */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String body = IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8);
        for (String part : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            int split = part.indexOf('=');
            if (split > 0) {
                params.put(URLDecoder.decode(part.substring(0, split), "UTF-8"), URLDecoder.decode(part.substring(split + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
