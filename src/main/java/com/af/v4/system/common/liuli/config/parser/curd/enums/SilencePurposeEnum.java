/*
 * Names the purpose of a field when a record is added silently; only a customized purpose is
 * defined.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.stream.Stream;

/**
 * 静默新增场景的字段用途
 */
public enum SilencePurposeEnum {

    CUSTOMIZE("customize");

    private final String value;

    SilencePurposeEnum(String value) {
        this.value = value;
    }

    /**
     * Exact text match; unknown text or null gives null.
     */
    public static SilencePurposeEnum toType(String value) {
        return Stream.of(SilencePurposeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

}
