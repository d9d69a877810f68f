/*
 * Builds a Spring context as an application would: the settings go first among property sources so
 * they win over system properties, then com.ai.ipu.nacos is scanned and the context refreshed.
 */
package com.ai.ipu.nacos;

import java.util.Properties;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * 按应用的方式建立扫描 com.ai.ipu.nacos 的 Spring 上下文，settings 为 "name=value"
 */
public class NacosContexts {

    public static AnnotationConfigApplicationContext start(String... settings) {
        Properties properties = new Properties();
        for (String setting : settings) {
            // Splits at the first '=', so values may contain '='; a setting without '=' throws
            // StringIndexOutOfBoundsException.
            properties.put(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("settings", properties));
        context.scan("com.ai.ipu.nacos");
        context.refresh();
        return context;
    }
}
