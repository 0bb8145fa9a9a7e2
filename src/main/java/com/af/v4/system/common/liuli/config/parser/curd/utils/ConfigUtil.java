/*
 * Rewrites compatibility column tokens in a text to the names used by the running application's
 * compatible version, which is read from the ApplicationUtils bean.
 */
package com.af.v4.system.common.liuli.config.parser.curd.utils;

import com.af.v4.system.common.core.enums.CompatibleVersion;
import com.af.v4.system.common.core.utils.ApplicationUtils;
import com.af.v4.system.common.core.utils.SpringUtils;
import com.af.v4.system.common.liuli.config.parser.curd.enums.CompatColumnNameEnum;

/**
 * 配置工具类
 */
public class ConfigUtil {

    /**
     * 把文本中的兼容列名（如 $userid）替换为当前兼容版本下的实际名称，其余文本不变
     *
     * @param key 文本
     * @return 替换后的文本
     */
    public static String parseKey(String key) {
        // The bean is looked up on every call, so a Spring context must be running. A null key
        // fails at the first replace.
        CompatibleVersion compatibleVersion = SpringUtils.getBean(ApplicationUtils.class).getCompatibleVersion();
        // Replacements run in enum order, and each one works on the previous result.
        for (CompatColumnNameEnum item : CompatColumnNameEnum.values()) {
            key = key.replace(item.getName(), item.getValue(compatibleVersion));
        }
        return key;
    }
}
