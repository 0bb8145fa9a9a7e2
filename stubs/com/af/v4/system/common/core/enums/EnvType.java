package com.af.v4.system.common.core.enums;

/**
 * 替身：平台 core 模块的环境类型
 */
public enum EnvType {

    DEV("dev"),
    PROD("prod");

    private final String value;

    EnvType(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
