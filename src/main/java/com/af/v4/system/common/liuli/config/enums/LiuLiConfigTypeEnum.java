/*
 * Maps a config type string to one of three constants, using an exact, case-sensitive match on the
 * stored string.
 */
package com.af.v4.system.common.liuli.config.enums;

import java.util.stream.Stream;

/**
 * 流莉配置类型
 */
public enum LiuLiConfigTypeEnum {

    CRUD_FORM("CRUD_FORM"),
    SIMPLE_FORM("SIMPLE_FORM"),
    JSON("JSON");

    private final String value;

    LiuLiConfigTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Returns null for an unknown or null value instead of throwing, so callers must check the
     * result.
     */
    public static LiuLiConfigTypeEnum toType(String value) {
        return Stream.of(LiuLiConfigTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

}
