/*
 * Maps table column slot type strings, such as "dateTime", to constants.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.stream.Stream;

/**
 * 表格列插槽类型
 */
public enum SlotTypeEnum {

    DATE_TIME("dateTime"),
    ELLIPSIS("ellipsis"),
    BADGE("badge"),
    ACTION("action");

    private final String value;

    SlotTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Returns null when nothing matches, including null input; the enum has no getter for the
     * string.
     */
    public static SlotTypeEnum toType(String value) {
        return Stream.of(SlotTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

}
