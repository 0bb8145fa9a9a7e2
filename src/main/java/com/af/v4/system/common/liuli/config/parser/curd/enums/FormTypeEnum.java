/*
 * Lists the form item types with their config strings. FormBuildUtil maps a column's formType
 * through toType and writes getValue back into the generated items.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import java.util.stream.Stream;

/**
 * 表单项类型
 */
public enum FormTypeEnum {

    INPUT("input"),
    SELECT("select"),
    CHECKBOX("checkbox"),
    RADIO("radio"),
    TREE_SELECT("treeSelect"),
    CASCADER("cascader"),
    FILE("file");

    private final String value;

    FormTypeEnum(String value) {
        this.value = value;
    }

    /**
     * Uses an exact match; an unknown string gives null, which FormBuildUtil.getFormType turns
     * into a 400 error.
     */
    public static FormTypeEnum toType(String value) {
        return Stream.of(FormTypeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public String getValue() {
        return this.value;
    }

}
