/*
 * Names the comparison a query column applies, looked up from its configured text.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.stream.Stream;

/**
 * 查询类型（前六种的值作为运算符写入SQL）
 */
public enum QueryTypeEnum {

    EQUALS("="),
    NO_EQUALS("!="),
    LESS_THAN("<"),
    LESS_THAN_EQUALS("<="),
    GREATER_THAN(">"),
    GREATER_THAN_EQUALS(">="),
    INNER_LIKE("like"),
    LEFT_LIKE("leftLike"),
    RIGHT_LIKE("rightLike"),
    IN("in"),
    NOT_IN("notIn"),
    BETWEEN("between");

    private final String value;

    QueryTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Compares the exact text with each value: "like" gives INNER_LIKE, while "like%", "LIKE" or
     * null give null.
     */
    public static QueryTypeEnum toType(String value) {
        return Stream.of(QueryTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    /**
     * True only when toType finds a constant, so it tells whether a query type text is known.
     */
    public static boolean is(String value) {
        return toType(value) != null;
    }

    public String getValue() {
        return this.value;
    }

}
