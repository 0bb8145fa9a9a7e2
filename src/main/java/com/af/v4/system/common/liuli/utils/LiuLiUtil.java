/*
 * Keeps the cloud config base URL in Redis so every instance reads one shared value. Reads seed a
 * built-in default when the key is absent, and updates overwrite the stored object; the URL is
 * wrapped in a JSON object under the cloudUrl field.
 */
package com.af.v4.system.common.liuli.utils;

import com.af.v4.system.common.redis.RedisService;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 流莉辅助工具类
 *
 */
@Component
public class LiuLiUtil {
    /**
     * 日志
     */
    private final static Logger LOGGER = LoggerFactory.getLogger(LiuLiUtil.class);
    /**
     * 云端地址缓存key
     */
    private static final String CLOUD_URL_KEY = "LiuLiConfigCache@CloudUrl";
    /**
     * 默认云端地址
     */
    private final static String DEFAULT_CLOUD_URL = "http://config-cloud.example:31039";
    /**
     * redis操作工具
     */
    private final RedisService redisService;

    public LiuLiUtil(RedisService redisService) {
        this.redisService = redisService;
    }

    /**
     * 获取云端地址
     *
     * @return 云端地址
     */
    public String getCloudUrl() {
        JSONObject url = (JSONObject) redisService.get(CLOUD_URL_KEY);
        String cloudUrl;
        // On a miss the default is both written and returned, so the first read after the key is
        // cleared restores it for every instance.
        if (url == null) {
            cloudUrl = DEFAULT_CLOUD_URL;
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("cloudUrl", cloudUrl);
            redisService.set(CLOUD_URL_KEY, jsonObject);
        } else {
            cloudUrl = url.getString("cloudUrl");
        }
        return cloudUrl;
    }

    /**
     * 更新云端地址
     *
     * @param cloudUrl 云端地址
     */
    public void updateCloudUrl(String cloudUrl) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("cloudUrl", cloudUrl);
        // 对key进行上锁，赋值新的缓存环境
        redisService.lock(CLOUD_URL_KEY, () -> {
            redisService.set(CLOUD_URL_KEY, jsonObject);
        });
    }
}
