/*
 * Holds six independent boolean flags as an immutable record, with generated accessors, equality
 * and hash code.
 */
package com.af.v4.system.common.liuli.config.parser.curd.entity;

public record DataMode(
        boolean queryForm,
        boolean table,
        boolean addOrEditForm,
        boolean sqlQueryItem,
        boolean sqlQueryCondition,
        boolean group
) {

}
