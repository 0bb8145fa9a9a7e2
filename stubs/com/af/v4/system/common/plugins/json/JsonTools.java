package com.af.v4.system.common.plugins.json;

import org.json.JSONObject;

/**
 * 替身：平台 plugins 模块的 JSON 工具
 */
public class JsonTools {

    /**
     * 把 source 的每一项放入 target
     */
    public static void addJSON(JSONObject target, JSONObject source) {
        source.keySet().forEach(key -> target.put(key, source.get(key)));
    }
}
