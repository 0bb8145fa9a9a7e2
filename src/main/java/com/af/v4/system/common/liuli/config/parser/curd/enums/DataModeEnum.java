/*
 * Maps the legacy dataMode string to a prebuilt DataMode. Only "all" is recognised, so toType
 * returns null for any other value.
 */
package com.af.v4.system.common.liuli.config.parser.curd.enums;

import com.af.v4.system.common.liuli.config.parser.curd.entity.DataMode;

import java.util.stream.Stream;

/**
 * 数据操作模式（兼容旧格式的 dataMode）
 */
public enum DataModeEnum {

    /**
     * This one DataMode instance is built when the enum loads, and getDataMode returns that same
     * instance on every call.
     */
    ALL("all", new DataMode(true, true, true, true, true, false));

    private final String value;

    private final DataMode dataMode;

    DataModeEnum(String value, DataMode dataMode) {
        this.value = value;
        this.dataMode = dataMode;
    }

    public static DataModeEnum toType(String value) {
        return Stream.of(DataModeEnum.values())
                .filter(p -> p.value.equals(value))
                .findAny()
                .orElse(null);
    }

    public DataMode getDataMode() {
        return this.dataMode;
    }

}
