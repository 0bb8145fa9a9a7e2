/*
 * Maps the fixed-position text of a table column, left or right, to a constant.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.stream.Stream;

/**
 * 表格列固定类型
 */
public enum ColumnFixedTypeEnum {

    LEFT("left"),
    RIGHT("right");

    private final String value;

    ColumnFixedTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Matches the exact, case-sensitive text, so anything else, including null or "LEFT", gives
     * null.
     */
    public static ColumnFixedTypeEnum toType(String value) {
        return Stream.of(ColumnFixedTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

}
