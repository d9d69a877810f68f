package com.ai.ipu.nacos.config;

import org.springframework.context.annotation.Configuration;

/**
 * Nacos配置信息，取值见 IpuNacosBase
 */
@Configuration
public class IpuNacosConfig extends IpuNacosBase {
}
