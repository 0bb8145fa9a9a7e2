package com.af.v4.system.common.core.enums;

/**
 * 替身：平台 core 模块的兼容版本
 */
public enum CompatibleVersion {
    NEVER,
    V2,
    V3
}
