package com.af.v4.system.api;

import com.af.v4.system.common.core.domain.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 替身：af-system 服务的业务逻辑接口，只有流莉配置的存取两个逻辑，数据保存在本进程内
 */
@Component
public class RemoteLogicService {

    private final Map<String, String> configs = new ConcurrentHashMap<>();

    public R<Object> run(String logicName, String params, String source) {
        JSONObject json = new JSONObject(params);
        String key = json.optString("namespaceName") + "_" + json.getString("environment") + "_" + json.getString("configName");
        JSONObject result = new JSONObject().put("code", 200);
        switch (logicName) {
            case "addLiuLiConfig":
                configs.put(key, json.get("configContent").toString());
                break;
            case "getLiuLiConfig":
                result.put("data", new JSONObject().put("content", configs.get(key)));
                break;
            default:
                result.put("code", 404).put("msg", "业务逻辑不存在：" + logicName);
        }
        return R.build(result);
    }
}
