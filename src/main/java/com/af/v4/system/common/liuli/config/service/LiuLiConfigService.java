/*
 * Resolves named configuration objects for the running application through three tiers: a Redis
 * entry keyed by application name, environment and config name, then a persisted copy fetched from
 * a remote system service, and finally the cloud config endpoint. A cloud hit is run through the
 * parser for its declared type and written back to both cache and persistence, so later reads stop
 * at the first tier. The environment captured at construction gates this: in DEV, cache and
 * persistence are skipped for both reads and writes, so each read goes to the cloud.
 */
package com.af.v4.system.common.liuli.config.service;

import com.af.v4.system.api.RemoteLogicService;
import com.af.v4.system.api.factory.DynamicFeignClientFactory;
import com.af.v4.system.common.core.domain.R;
import com.af.v4.system.common.core.enums.EnvType;
import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.core.utils.ApplicationUtils;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.utils.LiuLiUtil;
import com.af.v4.system.common.plugins.http.RestTools;
import com.af.v4.system.common.redis.RedisService;

import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 客户端配置服务
 *
 */
@Service
public class LiuLiConfigService {
	/**
	 * 获取配置的请求路径
	 */
	private static final String GET_CONFIG_PATH = "/liuli/logic/getConfigByClient";
	/**
	 * 日志
	 */
	private final static Logger LOGGER = LoggerFactory.getLogger(LiuLiConfigService.class);
	/**
	 * 当前环境
	 */
	private static EnvType envType = null;
	private final LiuLiUtil liuLiUtil;
	private final ApplicationUtils applicationUtils;
	private final RedisService redisService;
	private final DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory;

	public LiuLiConfigService(LiuLiUtil liuLiUtil, ApplicationUtils applicationUtils, RedisService redisService, DynamicFeignClientFactory<RemoteLogicService> dynamicFeignClientFactory) {
		this.liuLiUtil = liuLiUtil;
		this.applicationUtils = applicationUtils;
		this.redisService = redisService;
		this.dynamicFeignClientFactory = dynamicFeignClientFactory;
		// Stored in a static field, so every instance and call sees the environment from the most
		// recent construction; the DEV checks in the cache and persistence methods read it on each
		// call.
		envType = applicationUtils.getEnvType();
	}

	/**
	 * 读取配置（配置不存在时返回null）
	 *
	 * @param configName 配置名
	 * @return 配置内容对象
	 */
	public JSONObject get(String configName) {
		return get(configName, false);
	}

	/**
	 * 读取配置（允许控制配置不存在时是否抛出异常）
	 *
	 * @param configName                     配置名
	 * @param isThrowExceptionOnConfigNotFound 是否允许控制配置不存在时抛出异常
	 * @return 配置内容对象
	 */
	public JSONObject get(String configName, Boolean isThrowExceptionOnConfigNotFound) {
		// Double-checked lookup: a cache miss takes the Redis lock on the cache key and reads the
		// cache again, so callers queued behind the first one find the value it stored instead of
		// each hitting persistence and the cloud; only on a second miss does it try persistence,
		// then the cloud with precompilation on.
		return getConfigByCache(configName,
				key -> (JSONObject) redisService.lock(key, () -> getConfigByCache(configName,
						key2 -> getConfigByDatabase(configName, () -> getConfigByRequest(configName, result -> {
									// A non-200 cloud response ends here; with throwing disabled
									// the chain returns null and nothing is cached, so the next
									// call tries the cloud again.
									if (!isThrowExceptionOnConfigNotFound) {
										LOGGER.warn("获取配置失败，相关信息：" + result);
										return null;
									}
									throw new ServiceException(result.getMsg(), result.getCode());
								}, true)
						))
				)
		);
	}

	/**
	 * 从缓存获取配置
	 *
	 * @param configName  配置名
	 * @param notFoundFun 未获取到配置时的操作
	 * @return 配置内容对象
	 */
	private JSONObject getConfigByCache(String configName, Function<String, JSONObject> notFoundFun) {
		String namespaceName = applicationUtils.getApplicationName();
		// Example: application "order", environment value "prod" and config "menu" give the key
		// LiuLiConfigCache@order_prod_menu, and that key, not the config name, is what the
		// fallback receives.
		String configCacheKey = getConfigCacheKey(namespaceName, envType.getValue(), configName);
		// 开发环境不读取缓存
		JSONObject configContent = null;
		if (envType != EnvType.DEV) {
			configContent = (JSONObject) redisService.get(configCacheKey);
		}
		// In DEV configContent stays null, so the fallback always runs; a null cache entry is
		// likewise treated as a miss.
		return configContent != null ? configContent : notFoundFun.apply(configCacheKey);
	}

	/**
	 * 获取流莉配置（从数据库获取）
	 *
	 * @param configName  配置名
	 * @param notFoundFun 未获取到配置时的操作
	 * @return 配置内容
	 */
	private JSONObject getConfigByDatabase(String configName, Supplier<JSONObject> notFoundFun) {
		// In DEV persistence is skipped and the supplied fallback runs directly; in get that
		// fallback is the cloud request.
		if (envType == EnvType.DEV) {
			return notFoundFun.get();
		}
		String namespaceName = applicationUtils.getApplicationName();
		String environment = applicationUtils.getEnvType().getValue();
		JSONObject params = new JSONObject();
		params.put("namespaceName", namespaceName);
		params.put("environment", environment);
		params.put("configName", configName);
		try {
			// Any failure in the lookup, the call or parsing the content is caught below and
			// treated as a miss.
			RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system");
			R<Object> result = remoteLogicService.run("getLiuLiConfig", params.toString(), "inner");
			if (result.getCode() != 200) {
				LOGGER.error("服务请求出错，状态码：{}，错误原因：{}", result.getCode(), result.getMsg());
			} else {
				// The content is read as a string and parsed; a missing content key gives null,
				// and a non-200 code is only logged, so both fall through to the fallback.
				String contentStr = result.parseResponseJson().getJSONObject("data").optString("content", null);
				if (contentStr != null) {
					JSONObject content = new JSONObject(contentStr);
					// 添加至缓存
					addCache(namespaceName, environment, configName, content);
					return content;
				}
			}
		} catch (Throwable e) {
			LOGGER.error("服务请求失败:" + e.getMessage());
		}
		return notFoundFun.get();
	}

	/**
	 * 从云端获取配置（并进行预编译）
	 *
	 * @param configName  配置名
	 * @param notFoundFun 未获取到配置时的操作
	 * @param isPrecompile 是否进行配置预编译
	 * @return 配置内容
	 */
	private JSONObject getConfigByRequest(String configName, Function<R<JSONObject>, JSONObject> notFoundFun, Boolean isPrecompile) {
		String tenantUUID = applicationUtils.getTenantName();
		String namespaceName = applicationUtils.getApplicationName();
		String environment = applicationUtils.getEnvType().getValue();
		JSONObject params = new JSONObject();
		params.put("tenantUUID", tenantUUID);
		params.put("namespaceName", namespaceName);
		params.put("environment", environment);
		params.put("configName", configName);
		// The base URL is read from Redis through the utility on each request, so an updated cloud
		// address applies to the next fetch.
		String requestPath = liuLiUtil.getCloudUrl() + GET_CONFIG_PATH;
		// 开始请求
		String cloudConfig = RestTools.post(requestPath, params);
		// Errors from the POST or from parsing its body are not caught here and reach the caller
		// of get.
		R<JSONObject> result = R.build(new JSONObject(cloudConfig));
		// 这个接口需返回R值
		if (result.getCode() == 200) {
			JSONObject data = result.getData();
			JSONObject content = data.getJSONObject("content");
			// 预先处理好值并存入缓存和数据库
			if (isPrecompile) {
				// The type string in the response selects the parser; for JSON the content is
				// returned unchanged.
				LiuLiConfigTypeEnum type = LiuLiConfigTypeEnum.toType(data.getString("type"));
				content = ConfigParser.build(type).parse(content);
				// Only precompiled content is written back, so fetches through
				// getNativeConfigByRequest never populate cache or persistence; both writes do
				// nothing in DEV.
				addCache(namespaceName, environment, configName, content);
				addDatabase(namespaceName, environment, configName, content);
			}
			return content;
		}
		return notFoundFun.apply(result);
	}

	/**
	 * 从云端获取配置（不进行预编译）
	 *
	 * @param configName 配置名
	 * @return 配置内容
	 */
	public JSONObject getNativeConfigByRequest(String configName) {
		// Throws on any non-200 response and returns the content as the cloud sent it, without
		// reading or writing cache or persistence.
		return getConfigByRequest(configName, result -> {
			throw new ServiceException(result.getMsg(), result.getCode());
		}, false);
	}

	/**
	 * 添加至缓存
	 *
	 * @param namespaceName    数据库名
	 * @param environment      环境
	 * @param configName       配置名
	 * @param content          配置内容
	 */
	public void addCache(String namespaceName, String environment, String configName, JSONObject content) {
		String configCacheKey = getConfigCacheKey(namespaceName, environment, configName);
		// 添加至缓存中，这块开发环境不存
		if (envType != EnvType.DEV) {
			// The environment argument only shapes the key; whether to write is still decided by
			// the current environment.
			redisService.set(configCacheKey, content);
		}
	}

	/**
	 * 添加至持久化数据库中
	 *
	 * @param namespaceName    数据库名
	 * @param environment      环境
	 * @param configName       配置名
	 * @param content          配置内容
	 */
	public void addDatabase(String namespaceName, String environment, String configName, JSONObject content) {
		if (envType == EnvType.DEV) {
			return;
		}
		JSONObject params = new JSONObject();
		params.put("namespaceName", namespaceName);
		params.put("environment", environment);
		params.put("configName", configName);
		params.put("configContent", content);
		try {
			RemoteLogicService remoteLogicService = dynamicFeignClientFactory.getFeignClient(RemoteLogicService.class, "af-system");
			// The response is ignored and failures are only logged, so a failed persist does not
			// stop get from returning the content it fetched.
			remoteLogicService.run("addLiuLiConfig", params.toString(), "inner");
		} catch (Throwable e) {
			LOGGER.error("服务请求失败:" + e.getMessage());
		}
	}

	/**
	 * 从redis中删除配置
	 *
	 * @param namespaceName 数据库名
	 * @param environment   环境
	 * @param configName    配置名
	 */
	public void removeCache(String namespaceName, String environment, String configName) {
		// 加锁后删除缓存
		String configCacheKey = getConfigCacheKey(namespaceName, environment, configName);
		// Uses the same lock key as the refill in get, so deletion and refill are serialized on
		// that key.
		redisService.lock(configCacheKey, () -> {
			redisService.delete(configCacheKey);
		});
	}

	/**
	 * 获取缓存key
	 *
	 * @param namespaceName   工程名称
	 * @param environment 环境名称
	 * @param configName  配置名称
	 * @return 缓存key
	 */
	private String getConfigCacheKey(String namespaceName, String environment, String configName) {
		return "LiuLiConfigCache@" + namespaceName + "_" + environment + "_" + configName;
	}
}
