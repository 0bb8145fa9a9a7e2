package com.af.v4.system.common.core.domain;

import org.json.JSONObject;

/**
 * 替身：平台 core 模块的响应结果 {code, msg, data}
 */
public class R<T> {

    private final Integer code;

    private final String msg;

    private final T data;

    private R(Integer code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    @SuppressWarnings("unchecked")
    public static <T> R<T> build(JSONObject json) {
        return new R<>(json.getInt("code"), json.optString("msg", null), (T) json.opt("data"));
    }

    public Integer getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }

    public JSONObject parseResponseJson() {
        return new JSONObject().put("code", code).put("msg", msg).put("data", data);
    }

    @Override
    public String toString() {
        return parseResponseJson().toString();
    }
}
