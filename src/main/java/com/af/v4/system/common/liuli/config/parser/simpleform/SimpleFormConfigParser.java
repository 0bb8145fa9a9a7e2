/*
 * Turns a simple form config into a form description. Each entry of the column array becomes one
 * form item, kept in the same order, with model, type, name, an optional data source or file
 * setting, a rule and a placeholder. The result holds that array as formJson plus serviceName,
 * which defaults to af-system.
 */
package com.af.v4.system.common.liuli.config.parser.simpleform;

import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.FormTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.utils.FormBuildUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * 配置处理类（简单表单）
 *
 */
@Component
public class SimpleFormConfigParser extends ConfigParser {
	@Override
	public LiuLiConfigTypeEnum getType() {
		return LiuLiConfigTypeEnum.SIMPLE_FORM;
	}

	/**
	 * 解析配置：每一列生成一个表单项
	 * @param config 配置内容
	 */
	@Override
	public JSONObject parse(JSONObject config) {
		// getJSONArray throws if column is missing or is not an array, and each element must be an
		// object or the cast fails.
		JSONArray columnArray = config.getJSONArray("column");
		JSONArray formItemArray = new JSONArray(columnArray.length());
		for (Object columnItem : columnArray) {
			JSONObject column = (JSONObject) columnItem;
			// key and title are both required; getString throws when either one is absent.
			String key = column.getString("key");
			FormTypeEnum formTypeEnum = FormBuildUtil.getFormType(column, key);
			JSONObject item = new JSONObject();
			item.put("model", key);
			item.put("type", formTypeEnum.getValue());
			item.put("name", column.getString("title"));
			// 目前支持类型中，仅这几个有选项
			if (formTypeEnum == FormTypeEnum.SELECT || formTypeEnum == FormTypeEnum.CHECKBOX || formTypeEnum == FormTypeEnum.RADIO
					|| formTypeEnum == FormTypeEnum.TREE_SELECT || formTypeEnum == FormTypeEnum.CASCADER) {
				if (column.has("selectKey")) {
					// 数据来源，为 string 时使用 keyName，为 string[] 时使用 keys
					Object selectKey = column.get("selectKey");
					// For example, selectKey "gender" gives keyName "gender", while ["a","b"]
					// gives keys ["a","b"].
					item.put(selectKey instanceof JSONArray ? "keys" : "keyName", selectKey);
				}
			} else {
				// Only file items gain fileRes; input items get nothing at this step.
				FormBuildUtil.buildFileRes(column, formTypeEnum, item);
			}
			// This runs after the type-specific fields and resolves the form type again to choose
			// the placeholder wording.
			FormBuildUtil.buildRuleAndPlaceholder(column, key, item);
			formItemArray.put(item);
		}
		JSONObject result = new JSONObject();
		result.put("formJson", formItemArray);
		result.put("serviceName", config.optString("serviceName", "af-system"));
		return result;
	}
}
