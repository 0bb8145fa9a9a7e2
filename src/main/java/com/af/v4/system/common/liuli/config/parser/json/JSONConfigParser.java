/*
 * Registers the parser for the JSON config type; its parse returns the given object unchanged, so
 * JSON configs are cached and persisted exactly as fetched.
 */
package com.af.v4.system.common.liuli.config.parser.json;

import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 配置处理类（JSON）
 *
 */
@Component
public class JSONConfigParser extends ConfigParser {
	@Override
	public LiuLiConfigTypeEnum getType() {
		return LiuLiConfigTypeEnum.JSON;
	}

	@Override
	public JSONObject parse(JSONObject source) {
		return source;
	}
}
