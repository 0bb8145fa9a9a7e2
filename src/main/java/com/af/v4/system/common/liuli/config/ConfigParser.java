/*
 * Base for the parsers that turn a stored config JSON object into its parsed form, each subclass
 * naming the config type it handles. The static build method maps a type to a parser class and
 * returns the matching instance from the Spring container, so each parser class must be registered
 * there.
 */
package com.af.v4.system.common.liuli.config;

import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.CRUDFormConfigParser;
import com.af.v4.system.common.liuli.config.parser.json.JSONConfigParser;
import com.af.v4.system.common.liuli.config.parser.simpleform.SimpleFormConfigParser;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 配置解析器
 */
@Component
public abstract class ConfigParser {

    /**
     * 获取类型
     */
    public abstract LiuLiConfigTypeEnum getType();

    /**
     * 解析配置
     * @param config 配置内容
     */
    public abstract JSONObject parse(JSONObject config);

    /**
     * 获取对应上面类型的解析器
     */
    public static ConfigParser build(LiuLiConfigTypeEnum liuLiConfigTypeEnum) {
        Class<? extends ConfigParser> clazz;
        // A null type throws NullPointerException here, since Java switches on enums cannot take
        // null.
        switch (liuLiConfigTypeEnum) {
            case CRUD_FORM:
                clazz = CRUDFormConfigParser.class;
                break;
            case SIMPLE_FORM:
                clazz = SimpleFormConfigParser.class;
                break;
            // Any type without its own case, CRUD_FORM and SIMPLE_FORM aside, gets the plain JSON
            // parser.
            default: // 默认直接用json
                clazz = JSONConfigParser.class;
                break;
        }
        // The parser comes from SpringUtils by class rather than being constructed, so callers get
        // the container's instance.
        return SpringUtils.getBean(clazz);
    }
}
