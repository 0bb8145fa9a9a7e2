/*
 * Fills form item JSON objects from a column definition. getFormType resolves the column's
 * formType, defaulting to input. buildFileRes copies the file resource setting for file items, and
 * buildRuleAndPlaceholder sets the rule and a placeholder. The builders change the item in place
 * and return nothing.
 */
package com.af.v4.system.common.liuli.config.parser.curd.utils;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.parser.curd.enums.FormTypeEnum;

import org.json.JSONObject;

/**
 * 表单项构建工具类
 */
public class FormBuildUtil {

    /**
     * 获取列的表单类型（未指定时为输入框）
     *
     * @param column 列信息
     * @param key    列名
     * @return 表单类型
     */
    public static FormTypeEnum getFormType(JSONObject column, String key) {
        // A missing formType defaults to "input"; optString turns a non-string value into its
        // text.
        String formType = column.optString("formType", FormTypeEnum.INPUT.getValue());
        FormTypeEnum formTypeEnum = FormTypeEnum.toType(formType);
        if (formTypeEnum == null) {
            // An unknown type fails the whole build with a 400 error that names both the column
            // and the bad value.
            throw new ServiceException("列[" + key + "]无法生成表单项，因为这个表单类型不存在：" + formType, 400);
        }
        return formTypeEnum;
    }

    /**
     * 文件类型的表单项带上文件资源配置
     *
     * @param column       列信息
     * @param formTypeEnum 表单类型
     * @param item         表单项
     */
    public static void buildFileRes(JSONObject column, FormTypeEnum formTypeEnum, JSONObject item) {
        if (formTypeEnum == FormTypeEnum.FILE) {
            // opt gives null when fileRes is absent, and putting null removes the key, so the item
            // then has no fileRes.
            item.put("fileRes", column.opt("fileRes"));
        }
    }

    /**
     * 设置表单项的校验规则和占位提示
     *
     * @param column 列信息
     * @param key    列名
     * @param item   表单项
     */
    public static void buildRuleAndPlaceholder(JSONObject column, String key, JSONObject item) {
        // If the column has no rule, the null value leaves the item without a rule key.
        item.put("rule", column.opt("rule"));
        // The null default keeps an absent placeholder apart from a present one, so an explicit
        // empty string is kept as it is.
        String placeholder = column.optString("placeholder", null);
        if (placeholder == null) {
            // The type is resolved again here, so an unknown formType throws even when this method
            // is called on its own.
            FormTypeEnum formTypeEnum = getFormType(column, key);
            // 选择类组件提示选择，其余提示输入
            boolean isChoice = formTypeEnum == FormTypeEnum.SELECT || formTypeEnum == FormTypeEnum.CHECKBOX || formTypeEnum == FormTypeEnum.RADIO
                    || formTypeEnum == FormTypeEnum.TREE_SELECT || formTypeEnum == FormTypeEnum.CASCADER;
            // For example, a select column titled 名称 gets 请选择名称, while an input or file column
            // gets 请输入名称. getString throws if the title is missing.
            placeholder = (isChoice ? "请选择" : "请输入") + column.getString("title");
        }
        item.put("placeholder", placeholder);
    }
}
