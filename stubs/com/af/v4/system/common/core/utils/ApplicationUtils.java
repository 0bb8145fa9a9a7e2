package com.af.v4.system.common.core.utils;

import com.af.v4.system.common.core.enums.CompatibleVersion;
import com.af.v4.system.common.core.enums.EnvType;

import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * 替身：平台 core 模块的应用信息工具，从 Spring Environment 读取
 */
@Component
public class ApplicationUtils {

    private final Environment environment;

    public ApplicationUtils(Environment environment) {
        this.environment = environment;
    }

    /**
     * 应用名（spring.application.name）
     */
    public String getApplicationName() {
        return environment.getProperty("spring.application.name");
    }

    /**
     * 环境类型（spring.profiles.active，默认 dev）
     */
    public EnvType getEnvType() {
        return EnvType.PROD.getValue().equals(environment.getProperty("spring.profiles.active")) ? EnvType.PROD : EnvType.DEV;
    }

    /**
     * 租户名（tenant.name）
     */
    public String getTenantName() {
        return environment.getProperty("tenant.name");
    }

    /**
     * 兼容版本（compatible.version，默认 NEVER）
     */
    public CompatibleVersion getCompatibleVersion() {
        return CompatibleVersion.valueOf(environment.getProperty("compatible.version", "NEVER"));
    }
}
