/*
 * Lists the add/edit scene types, each tied to the exact string used in config; toType and
 * getValue convert between the two.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.stream.Stream;

/**
 * 新增/修改场景类型
 */
public enum AddOrEditTypeEnum {

    ALL("all"),
    NO("no"),
    SILENCE_ADD("silenceAdd");

    private final String value;

    AddOrEditTypeEnum(String value) {
        this.value = value;
    }

    /**
     * The match is case-sensitive, so "All", "silenceadd" or null all yield null.
     */
    public static AddOrEditTypeEnum toType(String value) {
        return Stream.of(AddOrEditTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public String getValue() {
        return this.value;
    }

}
