/*
 * Turns a CRUD form configuration JSON into one descriptor: a SELECT column list and a COUNT query
 * over the main table, the join entries the selected columns need, the query-condition columns,
 * table column definitions and form item definitions. parse walks the "column" array once, and
 * each column's data mode decides which of these outputs it feeds, with buildSQLQueryItem
 * appending one select expression and registering the join for its table alias. A column marked
 * both group and sqlQueryItem is turned into a sub-configuration over a JSON_TABLE or OPENJSON
 * join, passed back through parse, and the sub-result is merged into the outer outputs. The
 * input's joinArray object is rewritten in place and returned as joinTableNameObject. SQL syntax
 * depends on the type reported by DynamicDataSource.getDbType().
 */
package com.af.v4.system.common.liuli.config.parser.curd;

import cn.hutool.core.util.RandomUtil;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.datasource.DynamicDataSource;
import com.af.v4.system.common.liuli.config.ConfigParser;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.entity.DataMode;
import com.af.v4.system.common.liuli.config.parser.curd.enums.AddOrEditTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.ColumnFixedTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.DataModeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.FormTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.QueryTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.SilencePurposeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.SlotTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.utils.ConfigUtil;
import com.af.v4.system.common.liuli.config.parser.curd.utils.FormBuildUtil;
import com.af.v4.system.common.liuli.config.parser.curd.utils.SQLParserUtil;
import com.af.v4.system.common.plugins.json.JsonTools;
import com.alibaba.druid.DbType;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * CRUD表单解析器
 */
@Component
public class CRUDFormConfigParser extends ConfigParser {

    private final static Logger LOGGER = LoggerFactory.getLogger(CRUDFormConfigParser.class);

    @Override
    public LiuLiConfigTypeEnum getType() {
        return LiuLiConfigTypeEnum.CRUD_FORM;
    }

    /**
     * 解析配置
     * @param config 配置内容
     */
    @Override
    public JSONObject parse(JSONObject config) {
        // Every select item is appended with a trailing comma, and the last character is deleted
        // once, just before FROM is added.
        StringBuilder sql = new StringBuilder("SELECT ");
        // The count query never receives columns or joins here; only the FROM clause with the main
        // table is appended to it.
        StringBuilder countSql = new StringBuilder("SELECT COUNT(0) n");
        // 模块名
        String serviceName = config.optString("serviceName", "af-system");
        // 表名
        String tableName = ConfigUtil.parseKey(config.getString("tableName"));

        // 主表简称
        String tableAliasName = tableName.substring(tableName.indexOf(' ') + 1);
        // 可连表的表
        JSONObject joinTableNameObject = config.getJSONObject("joinArray");
        // Each joinArray string is replaced, in this same object, by {value: parsed string, type:
        // "join"}; group columns later add "json" entries to it. The main alias used throughout is
        // the text after the first space of the parsed tableName, e.g. "t_user u" gives "u"; with
        // no space, indexOf returns -1 and the whole name becomes the alias.
        for (String key : joinTableNameObject.keySet()) {
            joinTableNameObject.put(key, new JSONObject().put("value", ConfigUtil.parseKey(joinTableNameObject.getString(key)))
                    .put("type", "join"));
        }
        // 按钮状态
        JSONObject buttonState = config.has("buttonState") ? config.getJSONObject("buttonState") : null;
        // Api插槽
        JSONObject apiSlot = config.has("apiSlot") ? config.getJSONObject("apiSlot") : null;
        // 查询列
        JSONArray queryColumnArray = config.getJSONArray("column");

        // 可中文搜索的字段
        JSONArray chineseQueryColumnArray = new JSONArray(queryColumnArray.length());
        // 可连表的表
        JSONArray canJoinTableNameArray = new JSONArray();
        // 前端查询列
        JSONObject selectColumnObject = new JSONObject();
        // 显示列
        JSONArray showColumnArray = new JSONArray(queryColumnArray.length());
        // 可编辑列
        JSONArray formItemArray = new JSONArray(queryColumnArray.length());

        // Column order fixes the order of select items, table columns and form items; a column can
        // feed any mix of outputs according to its data mode.
        for (Object columnItem : queryColumnArray) {
            JSONObject column = (JSONObject) columnItem;
            String key = column.getString("key");
            // Text after the first dot, e.g. "u.name" gives "name".
            String realKey = getRealKey(key);
            // 字段别名
            String columnAliasName = null;
            // When dataModeArray is present, it takes precedence and any single dataMode string is
            // ignored.
            JSONArray dataModeArray = column.has("dataModeArray") ? column.getJSONArray("dataModeArray") : null;
            DataMode dataMode;
            // 兼容旧格式
            if (dataModeArray == null) {
                // 解析数据操作模式
                DataModeEnum dataModeEnum;
                // Without a dataMode field, the column gets the mode of DataModeEnum.ALL; a name
                // that toType cannot resolve is rejected with status 400.
                if (!column.has("dataMode")) {
                    dataModeEnum = DataModeEnum.ALL;
                } else {
                    String dataModeStr = column.getString("dataMode");
                    dataModeEnum = DataModeEnum.toType(dataModeStr);
                    if (dataModeEnum == null) {
                        throw new ServiceException("列[" + key + "]无法被处理，因为这个数据模式不存在：" + dataModeStr, 400);
                    }
                }
                dataMode = dataModeEnum.getDataMode();
            } else {
                boolean queryForm = false,
                        table = false,
                        addOrEditForm = false,
                        sqlQueryItem = false,
                        sqlQueryCondition = false,
                        group = false;
                // Each recognised string turns one flag on; unknown strings and repeats are
                // ignored, and unlisted flags stay false.
                for (Object item : dataModeArray) {
                    switch ((String) item) {
                        case "queryForm":
                            queryForm = true;
                            break;
                        case "table":
                            table = true;
                            break;
                        case "addOrEditForm":
                            addOrEditForm = true;
                            break;
                        case "sqlQueryItem":
                            sqlQueryItem = true;
                            break;
                        case "sqlQueryCondition":
                            sqlQueryCondition = true;
                            break;
                        case "group":
                            group = true;
                            break;
                    }
                }
                dataMode = new DataMode(queryForm, table, addOrEditForm, sqlQueryItem, sqlQueryCondition, group);
            }

            if (dataMode.sqlQueryItem()) {
                // A one-element array acts as an out parameter: buildSQLQueryItem writes back the
                // key with any "$" alias suffix removed, and that stripped key is then used for
                // conditions and form models.
                String[] refKey = {key};
                columnAliasName = buildSQLQueryItem(refKey, realKey, column, sql, tableAliasName,
                        joinTableNameObject, canJoinTableNameArray, chineseQueryColumnArray);
                key = refKey[0];
            }

            // 查询条件
            if (dataMode.sqlQueryCondition()) {
                // Falls back to EQUALS when queryType is absent. Entries are keyed by the key, so
                // a later column with the same key overwrites an earlier one.
                QueryTypeEnum queryTypeEnum;
                if (column.has("queryType")) {
                    String queryTypeStr = column.getString("queryType");
                    queryTypeEnum = QueryTypeEnum.toType(queryTypeStr);
                    if (queryTypeEnum == null) {
                        throw new ServiceException("列[" + key + "]无法生成表单项，因为这个表单查询类型不存在：" + queryTypeStr, 400);
                    }
                } else {
                    queryTypeEnum = QueryTypeEnum.EQUALS;
                }
                JSONObject selectColumnItem = new JSONObject();
                selectColumnItem.put("queryType", queryTypeEnum.getValue());
                selectColumnItem.put("key", key);
                selectColumnObject.put(key, selectColumnItem);
            }
            // 表格列
            if (dataMode.table()) {
                JSONObject item = new JSONObject();
                item.put("title", column.getString("title"));
                // dataIndex and the render slot use the SQL alias when the column is selected
                // (e.g. "u_name"), otherwise the bare realKey. Sorting is enabled only for columns
                // that are in the SELECT.
                item.put("dataIndex", columnAliasName == null ? realKey : columnAliasName);
                // 能排序
                item.put("sorter", dataMode.sqlQueryItem());
                // 宽度
                int width = 0;
                // 插槽
                JSONObject slot;
                // 省略显示
                if (!column.has("slot")) {
                    // A column without a slot is shown as ellipsis with 16 characters.
                    slot = new JSONObject();
                    slot.put("type", "ellipsis");
                    slot.put("value", 16);
                } else {
                    slot = column.getJSONObject("slot");
                }
                JSONObject scopedSlots = new JSONObject();
                scopedSlots.put("customRender", columnAliasName == null ? realKey : columnAliasName);
                item.put("scopedSlots", scopedSlots);
                // The same object is stored under both scopedSlots and slots.
                item.put("slots", scopedSlots);
                if (!slot.has("type")) {
                    throw new ServiceException("列[" + key + "]无法适用插槽，因为没有指定插槽类型参数", 400);
                }
                String slotType = slot.getString("type");
                SlotTypeEnum slotTypeEnum = SlotTypeEnum.toType(slotType);
                if (slotTypeEnum == null) {
                    throw new ServiceException("列[" + key + "]无法适用插槽，因为这个插槽类型不存在：" + slotType, 400);
                }
                item.put("slotType", slotType);
                switch (slotTypeEnum) {
                    case DATE_TIME:
                        width = 160;
                        break;
                    // Width is estimated from the character limit: 16 characters gives 16*7+20+32
                    // = 164.
                    case ELLIPSIS:
                        // 最大字符数
                        int ellipsisValue = slot.getInt("value");
                        // 计算最佳的宽度
                        width = ellipsisValue * 7 + 20 + 32;
                        item.put("slotValue", ellipsisValue);
                        break;
                    case BADGE:
                        // keyMap is stored as a string by concatenating it with an empty string.
                        item.put("slotKeyMap", slot.get("keyMap") + "");
                        width = 130;
                        break;
                    // ACTION sets no width, so width stays 0 and no width key is written; the same
                    // applies to any slot type without a case here.
                    case ACTION:
                        // 操作按钮名称
                        String actionText = slot.optString("actionText", "详情");
                        item.put("slotValue", actionText);
                        break;
                }
                if (width > 0) {
                    item.put("width", width);
                }
                // 这一列固定
                if (column.has("fixed")) {
                    // The value is only checked against ColumnFixedTypeEnum; the original string
                    // is what gets stored.
                    String fixedType = column.getString("fixed");
                    ColumnFixedTypeEnum columnFixedTypeEnum = ColumnFixedTypeEnum.toType(fixedType);
                    if (columnFixedTypeEnum == null) {
                        throw new ServiceException("列[" + key + "]无法适用固定列，因为这个固定列类型不存在：" + fixedType, 400);
                    }
                    item.put("fixed", fixedType);
                }
                showColumnArray.put(item);
            }
            // 表单
            if (dataMode.queryForm() || dataMode.addOrEditForm()) {
                // 表单类型
                FormTypeEnum formTypeEnum = FormBuildUtil.getFormType(column, key);
                // Items only in the query form get NO; add/edit items default to ALL when
                // addOrEdit is absent, and unknown values are rejected with status 400.
                AddOrEditTypeEnum addOrEditTypeEnum;
                // 新增/修改
                if (dataMode.addOrEditForm()) {
                    if (column.has("addOrEdit")) {
                        String addOrEditType = column.getString("addOrEdit");
                        addOrEditTypeEnum = AddOrEditTypeEnum.toType(addOrEditType);
                        if (addOrEditTypeEnum == null) {
                            throw new ServiceException("列[" + key + "]无法生成表单项，因为这个新增/修改场景类型不存在：" + addOrEditType, 400);
                        }
                    } else {
                        addOrEditTypeEnum = AddOrEditTypeEnum.ALL;
                    }
                } else {
                    addOrEditTypeEnum = AddOrEditTypeEnum.NO;
                }
                JSONObject item = new JSONObject();
                // Only the first dot is replaced, so "u.name" becomes "u_name", the same form as
                // the select alias built for non-"$" keys.
                item.put("model", key.replaceFirst("\\.", "_"));
                item.put("type", formTypeEnum.getValue());
                item.put("queryType", column.optString("queryType", null));
                item.put("name", column.getString("title"));
                // 目前支持类型中，仅这几个有选项
                if (formTypeEnum == FormTypeEnum.SELECT || formTypeEnum == FormTypeEnum.CHECKBOX || formTypeEnum == FormTypeEnum.RADIO
                        || formTypeEnum == FormTypeEnum.TREE_SELECT || formTypeEnum == FormTypeEnum.CASCADER) {
                    // 选择组件可以使用一个字段(selectKeyName)重写查询字段
                    if (column.has("selectKeyName")) {
                        // A selectKeyName without a dot is taken as a main-table field, e.g.
                        // "status" with alias "u" becomes "u.status". When it differs from the
                        // column key, it gets its own select item "u.status u_status", a condition
                        // entry, and becomes the item's model.
                        String selectKeyName = column.getString("selectKeyName");
                        if (selectKeyName.indexOf('.') == -1) { // 不含表别名时默认主表
                            selectKeyName = tableAliasName + "." + selectKeyName;
                        }
                        String joinTableAlias = selectKeyName.substring(0, selectKeyName.indexOf('.'));
                        String realSelectKey = getRealKey(selectKeyName);
                        if (!selectKeyName.equals(key)) {
                            sql.append("\n\t").append(selectKeyName).append(" ").append(joinTableAlias).append("_")
                                    .append(realSelectKey).append(",");
                            JSONObject selectColumnItem = new JSONObject();
                            selectColumnItem.put("queryType", column.optString("queryType", QueryTypeEnum.EQUALS.getValue()));
                            selectColumnItem.put("key", selectKeyName);
                            selectColumnObject.put(selectKeyName, selectColumnItem);
                            item.put("model", selectKeyName.replace('.', '_'));
                        }
                    }
                    if (column.has("selectKey")) {
                        // 数据来源，为 string 时使用 keyName，为 string[] 时使用 keys
                        Object selectKey = column.get("selectKey");
                        // An array gives a fixed option list under keys; any other value is stored
                        // under keyName.
                        if (selectKey instanceof JSONArray) {
                            // 枚举列表
                            item.put("keys", selectKey);
                        } else {
                            // 动态赋值
                            item.put("keyName", selectKey);
                        }
                        if (column.has("lazyLoad")) {
                            // 是否懒加载
                            item.put("lazyLoad", column.get("lazyLoad"));
                        }
                    }
                } else {
                    // Form types other than the choice types listed above are handed to
                    // FormBuildUtil.buildFileRes, which fills the same item.
                    FormBuildUtil.buildFileRes(column, formTypeEnum, item);
                }
                FormBuildUtil.buildRuleAndPlaceholder(column, key, item);
                item.put("addOrEdit", addOrEditTypeEnum.getValue());
                // True when the column appears in the add/edit form but not in the query form.
                item.put("isOnlyAddOrEdit", !dataMode.queryForm());
                // 专属于silence_add
                if (addOrEditTypeEnum == AddOrEditTypeEnum.SILENCE_ADD) {
                    // Silent-add items must name a valid silencePurpose. CUSTOMIZE additionally
                    // requires silenceSource, otherwise status 400.
                    if (!column.has("silencePurpose")) {
                        throw new ServiceException("列[" + key + "]无法生成表单项，因为静默新增场景必须指定字段用途", 400);
                    }
                    String silencePurpose = column.getString("silencePurpose");
                    SilencePurposeEnum silencePurposeEnum = SilencePurposeEnum.toType(silencePurpose);
                    if (silencePurposeEnum == null) {
                        throw new ServiceException("列[" + key + "]无法生成表单项，因为这个静默新增场景指定的字段用途不存在：" + silencePurpose, 400);
                    }
                    if (silencePurposeEnum == SilencePurposeEnum.CUSTOMIZE) {
                        if (!column.has("silenceSource")) {
                            throw new ServiceException("列[" + key + "]无法生成表单项，因为静默新增场景的自定义字段用途必须指定业务逻辑名称(silenceSource)", 400);
                        }
                        item.put("silenceSource", column.getString("silenceSource"));
                    }
                    item.put("silencePurpose", column.getString("silencePurpose"));
                }
                formItemArray.put(item);
            }

            // 是否作为组元数据再次按此格式编译
            if (dataMode.group() && dataMode.sqlQueryItem()) {
                // 元数据
                JSONArray metaJsonArray = column.getJSONArray("column");
                // 子表单格式
                JSONObject jsonTable = new JSONObject();
                // The group column's own "column" array becomes the column list of a nested
                // configuration that is parsed the same way.
                jsonTable.put("column", metaJsonArray);
                // 子表使用随机生成的临时别名
                String innerTableAlias = "temp" + RandomUtil.randomNumbers(5);
                // The random alias "temp" plus five digits is used as both table name and alias,
                // so the nested parse takes it as its main alias and the outer query can refer to
                // the expanded columns by it.
                jsonTable.put("tableName", innerTableAlias + " " + innerTableAlias);
                // The nested configuration gets an empty joinArray, so the rewrite loop in the
                // nested call has nothing to convert.
                jsonTable.put("joinArray", new JSONObject());
                List<String> innerKeys = new ArrayList<>(metaJsonArray.length());
                // Keys are prefixed in place in the metadata array, e.g. "amount" becomes
                // "tempNNNNN.amount", so both the nested parse and the later loop below see
                // qualified keys.
                for (Object item : metaJsonArray) {
                    JSONObject jsonColumnItem = (JSONObject) item;
                    String innerKey = jsonColumnItem.getString("key");
                    // 设置表名
                    innerKey = innerTableAlias + "." + innerKey;
                    jsonColumnItem.put("key", innerKey);
                    innerKeys.add(innerKey);
                }
                // Builds the clause that expands the JSON stored in the group column into rows,
                // with one 100-character string column per inner key.
                StringBuilder jsonTableContent = new StringBuilder();
                DbType dbType = DynamicDataSource.getDbType();
                switch (dbType) {
                    case oracle:
                        // Produces text such as CROSS JOIN JSON_TABLE(u.items, '$' COLUMNS (amount
                        // varchar2(100) PATH '$.amount')) tempNNNNN, reading each column from the
                        // same-named JSON property.
                        jsonTableContent.append("CROSS JOIN JSON_TABLE(").append(key).append(", '$' COLUMNS (");
                        innerKeys.forEach(innerKeyItem -> {
                            String realKeyValue = getRealKey(innerKeyItem);
                            jsonTableContent.append("\n\t\t").append(realKeyValue).append(" ").append("varchar2(100) PATH '$.")
                                    .append(realKeyValue).append("',");
                        });
                        // Removes the comma after the last column definition.
                        jsonTableContent.deleteCharAt(jsonTableContent.length() - 1);
                        jsonTableContent.append("\n\t)) ").append(innerTableAlias);
                        break;
                    case sqlserver:
                        // OPENJSON WITH maps columns to JSON properties by name, so no explicit
                        // path is written.
                        jsonTableContent.append("CROSS APPLY OPENJSON(").append(key).append(") WITH(");
                        innerKeys.forEach(innerKeyItem -> {
                            jsonTableContent.append("\n\t\t").append(getRealKey(innerKeyItem)).append(" ").append("varchar(100),");
                        });
                        jsonTableContent.deleteCharAt(jsonTableContent.length() - 1);
                        jsonTableContent.append("\n\t) ").append(innerTableAlias);
                        break;
                    default:
                        // Group columns are supported only for Oracle and SQL Server; any other
                        // database type is rejected.
                        throw new ServiceException("数据库类型不支持：" + dbType);
                }
                // 设置连接表
                joinTableNameObject.put(innerTableAlias, new JSONObject().put("value", jsonTableContent.toString()).put("type", "json"));
                // The nested result's form, table, search and condition outputs are merged into
                // the outer ones, and a single "group" form item holds the nested form items. Its
                // querySql is not used, which is why the loop below adds each inner column to the
                // outer SELECT. A group inside a group recurses again.
                JSONObject parseJsonColumns = parse(jsonTable);
                // 表单
                JSONArray jsonColumns = parseJsonColumns.getJSONArray("formJson");
                // 表格
                showColumnArray.putAll(parseJsonColumns.getJSONArray("columnJson"));
                // 可查询字段
                chineseQueryColumnArray.putAll(parseJsonColumns.getJSONArray("chineseQueryColumnArray"));
                // 添加一行数据
                formItemArray.put(new JSONObject().put("type", "group").put("name", column.getString("title"))
                        .put("groupItems", jsonColumns).put("model", key.replaceFirst("\\.", "_")));
                // 合并查询条件列
                JsonTools.addJSON(selectColumnObject, parseJsonColumns.getJSONObject("selectColumn"));
                // 把子表字段加入主查询
                for (Object item : metaJsonArray) {
                    JSONObject jsonColumnItem = (JSONObject) item;
                    String innerKey = jsonColumnItem.getString("key");
                    String innerRealKey = getRealKey(innerKey);
                    // Passing null for the search-title array avoids adding these titles twice,
                    // since the nested result's titles were already merged above.
                    String[] refKey = {innerKey};
                    // 子表格没有表单和表格，只有sql（所以保留最后一个参数为null）
                    buildSQLQueryItem(refKey, innerRealKey, jsonColumnItem, sql, tableAliasName, joinTableNameObject,
                            canJoinTableNameArray, null);
                }
            }
        }
        // orderBy is returned unchanged. Only a qualified field such as "d.name" causes alias "d"
        // to be registered as a join; a bare field is taken to belong to the main table.
        String orderBy = config.optString("orderBy", null);
        if (orderBy != null && orderBy.indexOf('.') != -1) { // 设置排序（不含表别名时为主表字段，无需关联）
            String joinTableAlias = orderBy.substring(0, orderBy.indexOf('.'));
            SQLParserUtil.putJoinCondition(joinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, false);
        }
        // 默认条件
        String condition;
        // condition.value is returned verbatim, and each alias listed in condition.join is
        // registered with the last flag set to true. Without a condition, the always-true "1=1" is
        // used.
        if (config.has("condition")) {
            JSONObject conditionJSON = config.getJSONObject("condition");
            // 原始条件
            condition = conditionJSON.getString("value");
            if (conditionJSON.has("join")) {
                JSONArray joinArray = conditionJSON.getJSONArray("join");
                for (Object item : joinArray) {
                    String joinItem = item.toString();
                    SQLParserUtil.putJoinCondition(joinItem, tableAliasName, joinTableNameObject, canJoinTableNameArray, true);
                }
            }
        } else {
            condition = "1=1";
        }
        // sql细节处理
        sql.deleteCharAt(sql.length() - 1);
        // Only the main table is written into the FROM clauses; join information is returned
        // separately in joinTableNameObject and canJoinTableNameArray.
        sql.append("\n").append("FROM ").append(tableName);
        countSql.append("\n").append("FROM ").append(tableName);

        // The nested call for group columns reads formJson, columnJson, chineseQueryColumnArray
        // and selectColumn from this object. org.json drops a key that is put with a null value,
        // so an absent buttonState, apiSlot or orderBy leaves no key at all.
        JSONObject result = new JSONObject();
        result.put("tableName", tableName);
        result.put("tableAliasName", tableAliasName);
        result.put("countSql", countSql.toString());
        result.put("querySql", sql.toString());
        result.put("joinTableNameObject", joinTableNameObject);
        result.put("canJoinTableNameArray", canJoinTableNameArray);
        result.put("selectColumn", selectColumnObject);
        result.put("orderBy", orderBy);
        result.put("condition", condition);
        result.put("columnJson", showColumnArray);
        result.put("formJson", formItemArray);
        result.put("buttonState", buttonState);
        result.put("apiSlot", apiSlot);
        result.put("serviceName", serviceName);
        result.put("chineseQueryColumnArray", chineseQueryColumnArray);

        return result;
    }

    /**
     * 获取不含表名的key
     * @param key 包含表名的key
     * @return 不含表名的key
     */
    private String getRealKey (String key) {
        // Removes everything up to and including the first dot: "u.name" gives "name", "a.b.c"
        // gives "b.c", and a key without a dot is returned whole.
        int index = key.indexOf('.');
        if (index == -1) {
            index = 0;
        } else {
            ++index;
        }
        return key.substring(index);
    }

    /**
     * 构建sql查询项
     * @param refKey 包含表名的key（引用类型）
     * @param realKey 不含表名的key
     * @param column 列信息
     * @param sql sql语句拼接器
     * @param tableAliasName 主表简称
     * @param joinTableNameObject 可连表的表
     * @param canJoinTableNameArray 可连表的表
     * @param chineseQueryColumnArray 可中文搜索的字段
     * @return 列别名
     */
    private String buildSQLQueryItem(String[] refKey, String realKey, JSONObject column, StringBuilder sql, String tableAliasName,
                                         JSONObject joinTableNameObject, JSONArray canJoinTableNameArray, JSONArray chineseQueryColumnArray) {
        // 别名
        String columnAliasName;
        String key = refKey[0];
        // Keys must contain a dot; without one, indexOf returns -1 and substring throws.
        String joinTableAlias = key.substring(0, key.indexOf('.'));
        String queryKey;
        // 以 $ 开头的 key：别名取最后一个空格之后的部分
        if (joinTableAlias.equals("$")) {
            // For a "$" key the alias is the last word: "$.count(*) cnt" gives alias "$_cnt", key
            // "$.count(*)" and query expression "count(*)".
            int split = key.lastIndexOf(' ');
            columnAliasName = "$_" + key.substring(split + 1);
            key = key.substring(0, split);
            queryKey = key.substring(2);
        } else {
            // Alias is the table alias plus the field, e.g. "u.name" gives "u_name".
            columnAliasName = joinTableAlias + "_" + realKey;
            queryKey = key;
        }
        // 查询字段
        queryKey = ConfigUtil.parseKey(queryKey);
        String columnName;
        // 设置默认值
        if (column.has("default")) {
            // 替换默认值
            String defaultValue = column.get("default") + "";
            // A default of 0 is quoted as '0'. A default starting with "$" is written into the SQL
            // without the "$" and without quotes, so it can be an expression.
            if (!defaultValue.startsWith("$")) {
                defaultValue = "'" + defaultValue + "'";
            } else { // 以 $ 开头的默认值原样写入 sql
                defaultValue = defaultValue.substring(1);
            }
            DbType dbType = DynamicDataSource.getDbType();
            // e.g. on Oracle with default 0: NVL(u.age,'0') AS"u_age". Without a default, the item
            // is u.age AS "u_age".
            switch (dbType) {
                case oracle:
                    columnName = "NVL(" + queryKey + "," + defaultValue + ") AS\"" + columnAliasName + "\"";
                    break;
                case mysql:
                    columnName = "IFNULL(" + queryKey + "," + defaultValue + ") AS\"" + columnAliasName + "\"";
                    break;
                case sqlserver:
                    columnName = "ISNULL(" + queryKey + "," + defaultValue + ") AS\"" + columnAliasName + "\"";
                    break;
                default:
                    throw new ServiceException("数据库类型不支持：" + dbType);
            }
        } else {
            columnName = queryKey + " AS \"" + columnAliasName + "\"";
        }
        // The trailing comma is removed by parse before FROM is added.
        sql.append("\n\t").append(columnName).append(",");
        // 可连表的表
        SQLParserUtil.putJoinCondition(joinTableAlias, tableAliasName, joinTableNameObject, canJoinTableNameArray, false);
        // Null for the inner columns of group columns.
        if (chineseQueryColumnArray != null) {
            chineseQueryColumnArray.put(column.getString("title"));
        }
        // Hands the key with any "$" alias suffix removed back to the caller.
        refKey[0] = key;
        return columnAliasName;
    }
}
