/*
 * Holds the SQL join keyword that a configured join uses; only LEFT JOIN is defined.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.stream.Stream;

/**
 * 表连接类型
 */
public enum JoinTypeEnum {

    LEFT_OUT_JOIN("LEFT JOIN");

    private final String value;

    JoinTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Looks up by the full keyword text, so "LEFT JOIN" matches, but "left join" or null gives
     * null.
     */
    public static JoinTypeEnum toType(String value) {
        return Stream.of(JoinTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public String getValue() {
        return this.value;
    }

}
