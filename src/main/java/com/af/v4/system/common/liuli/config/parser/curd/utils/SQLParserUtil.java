/*
 * Builds the final query and count SQL for a configured list query and splits such SQL back into
 * its parts. getQuerySQL takes a configuration map holding base querySql and countSql text, a base
 * condition, per-field column settings and join settings. It calls getValue, which turns each
 * request parameter into an AND clause and, through putJoinCondition, records every join that
 * clause needs in the configuration's canJoinTableNameArray. getQuerySQL then appends those
 * recorded joins, the WHERE text and an optional ORDER BY. The recorded joins live in the caller's
 * map, so getValue must finish before they are read.
 */
package com.af.v4.system.common.liuli.config.parser.curd.utils;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.parser.curd.enums.JoinTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.enums.QueryTypeEnum;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds static parsing helpers plus instance methods that keep no fields, so one instance can
 * serve any number of configurations.
 */
public class SQLParserUtil {

    /**
     * A parameter whose value equals this marker adds no clause in getValue, just like an empty
     * value.
     */
    private static final String DEFAULT_ALL_VALUE = "全部";

    /**
     * For the six comparison query types, a value matching this marker (ignoring case) produces an
     * IS NULL clause instead of a quoted literal.
     */
    private static final String DEFAULT_NULL_VALUE = "NULL";

    /**
     * 从一个查询语句中，拿到一个单值 items，tableName，condition
     */
    public static JSONObject getSingleStyleQuerySQL(JSONObject queryParams) {
        //QL
        final String querySql = queryParams.getString("querySql");
        //CQL
        final String countSql = queryParams.getString("countSql");
        // Each part is cut between the first uppercase SELECT, FROM and WHERE, with offsets 6, 4
        // and 5 skipping the keyword itself; for example "SELECT a FROM t WHERE x" gives items " a
        // ", tableName " t " and condition " x ", surrounding whitespace included. A missing
        // keyword makes indexOf return -1 and the cut fails or lands in the wrong place.
        JSONObject result = new JSONObject();
        //QL
        //查询字段
        result.put("items", querySql.substring(
                querySql.indexOf("SELECT") + 6, querySql.indexOf("FROM")));
        //查询表
        result.put("tableName", querySql.substring(
                querySql.indexOf("FROM") + 4, querySql.indexOf("WHERE")));
        //查询条件
        result.put("condition", querySql.substring(
                querySql.indexOf("WHERE") + 5));
        //CQL
        result.put("countItems", countSql.substring(
                countSql.indexOf("SELECT") + 6, countSql.indexOf("FROM")));
        //查询表
        result.put("countTableName", countSql.substring(
                countSql.indexOf("FROM") + 4, countSql.indexOf("WHERE")));
        //查询条件
        result.put("countCondition", countSql.substring(
                countSql.indexOf("WHERE") + 5));
        // The full statements are returned next to their parts so callers still have runnable SQL.
        result.put("querySql", querySql);
        result.put("countSql", countSql);
        return result;
    }

    /**
     * 递归寻找并添加关联表达式
     *
     * @param joinTableAlias        关联表别名
     * @param tableAliasName        主表别名
     * @param joinTableNameObject   全部关联表达式的映射
     * @param canJoinTableNameArray 已参与查询的关联表达式
     * @param useJoinByCount        是否在Count语句中使用JOIN
     */
    public static void putJoinCondition(String joinTableAlias,
                                        String tableAliasName,
                                        JSONObject joinTableNameObject,
                                        JSONArray canJoinTableNameArray,
                                        Boolean useJoinByCount) {
        //如果不是当前表
        if (!joinTableAlias.equals(tableAliasName) && !joinTableAlias.equals("$")) {
            //判断有没有关联
            if (joinTableNameObject.has(joinTableAlias)) {
                // The lookup keeps each alias in the array at most once; a second request only
                // updates the count flag in the branch below.
                final boolean isContains = getCanJoinTableItem(canJoinTableNameArray, joinTableAlias) != null;
                //没有包含的话，继续解析
                if (!isContains) {
                    //取出关联表达式
                    final JSONObject joinObj = joinTableNameObject.getJSONObject(joinTableAlias);
                    // The configured type decides how the value is written: "join" values are
                    // wrapped as a left outer join, any other type is used verbatim.
                    final String joinType = joinObj.getString("type");
                    String joinCondition = joinObj.getString("value");
                    JSONObject params = new JSONObject();
                    params.put("type", joinType);
                    params.put("alias", joinTableAlias);
                    // The flag is later read by getQuerySQL to decide whether this join is copied
                    // into the count statement too.
                    params.put("useJoinByCount", useJoinByCount);
                    //如果需要按照其他表关联，解析关联关系
                    if (joinType.equals("join")) {
                        //大小写转换（仅用于解析关联关系，写入SQL的表达式保持原样）
                        final String shouldJoinTableAlias = getShouldJoinTableAlias(
                                joinTableAlias,
                                tableAliasName,
                                joinCondition.toLowerCase());
                        //递归扩展JOIN条件
                        if (shouldJoinTableAlias != null) {
                            // The table this join refers to is registered first, so its entry sits
                            // earlier in the array and its join precedes this one in the generated
                            // SQL.
                            putJoinCondition(
                                    shouldJoinTableAlias,
                                    tableAliasName,
                                    joinTableNameObject,
                                    canJoinTableNameArray,
                                    useJoinByCount);
                        }
                        //包装成左外连接查询
                        params.put("value", ConfigUtil.parseKey(JoinTypeEnum.LEFT_OUT_JOIN.getValue() + " " + joinCondition));
                    }
                    else {
                        params.put("value", joinCondition);
                    }
                    //加入链接表达式集合
                    canJoinTableNameArray.put(params);
                }
                else {
                    // The alias is already recorded; its existing entry is reused and only its
                    // count flag is overwritten with the current request.
                    JSONObject params = getCanJoinTableItem(canJoinTableNameArray, joinTableAlias);
                    assert params != null;
                    params.put("useJoinByCount", useJoinByCount);
                    //递归更新JOIN条件
                    if (useJoinByCount) {
                        //取出关联表达式
                        final JSONObject joinObj = joinTableNameObject.getJSONObject(joinTableAlias);
                        final String joinType = joinObj.getString("type");
                        String joinCondition = joinObj.getString("value");
                        //如果需要按照其他表关联，解析关联关系
                        if (joinType.equals("join")) {
                            //大小写转换
                            joinCondition = joinCondition.toLowerCase();
                            final String shouldJoinTableAlias = getShouldJoinTableAlias(
                                    joinTableAlias,
                                    tableAliasName,
                                    joinCondition);
                            //递归扩展JOIN条件
                            if (shouldJoinTableAlias != null) {
                                // The dependency entry should already exist because it was
                                // registered before this alias was first added.
                                params = getCanJoinTableItem(canJoinTableNameArray, shouldJoinTableAlias);
                                assert params != null;
                                params.put("useJoinByCount", true);
                                putJoinCondition(
                                        shouldJoinTableAlias,
                                        tableAliasName,
                                        joinTableNameObject,
                                        canJoinTableNameArray,
                                        true);
                            }
                        }
                    }
                }
            }
            else {
                // Any alias other than the main alias or "$" must have join settings, otherwise
                // the query fails with status 400.
                throw new ServiceException("在组织JOIN表达式时，没有找到关于表别名[" + joinTableAlias + "]的JOIN表达式配置信息", 400);
            }
        }
    }

    /**
     * Linear search returning the first entry whose "alias" equals the given one, or null when
     * none match; every entry needs a string "alias" or getString throws.
     */
    public static JSONObject getCanJoinTableItem(JSONArray canJoinTableNameArray, String alias) {
        for (Object itemObject : canJoinTableNameArray) {
            JSONObject item = (JSONObject) itemObject;

            if (item.getString("alias").equals(alias)) {
                return item;
            }
        }

        return null;
    }

    /**
     * 获取递归下级关联表的别名
     */
    private static String getShouldJoinTableAlias(String joinTableAlias,
                                                  String tableAliasName,
                                                  String joinCondition) {
        //去掉包含的ON关键字，左边的就是要扩展的条件
        final String onCondition = joinCondition.substring(joinCondition.indexOf(" on ") + 4);
        // The text after the first " on " is taken apart: A is everything before its first dot, B
        // is the trimmed text between its last "=" and its last dot; for "b on b.cid = c.id" that
        // gives A "b" and B "c".
        final String canJoinTableAliasA = onCondition.substring(0, onCondition.indexOf("."));
        final String canJoinTableAliasB = onCondition.substring(onCondition.lastIndexOf("=") + 1, onCondition.lastIndexOf("."))
                .trim();
        // If either side is the main table, the join attaches directly to it and no further join
        // is needed.
        if (canJoinTableAliasA.equals(tableAliasName) || canJoinTableAliasB.equals(tableAliasName)) {
            return null;
        }
        // Otherwise the side that is not the alias being joined is returned; with joinTableAlias
        // "b" and the example above this is "c".
        String shouldJoinTableAlias;
        //找到接下来应该参与关联的表
        if (canJoinTableAliasA.equals(joinTableAlias)) {
            shouldJoinTableAlias = canJoinTableAliasB;
        }
        else {
            shouldJoinTableAlias = canJoinTableAliasA;
        }
        return shouldJoinTableAlias;
    }

    /**
     * 转义SQL字符串字面量中的单引号
     */
    private static String escapeSqlLiteral(Object value) {
        // Doubling each single quote keeps the value inside one SQL string literal; String.valueOf
        // turns a null into the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 将数组或已序列化的值转成SQL的IN语句的值列表，每个值均作为字符串字面量
     */
    private static String toSqlInValues(String value) {
        List<String> items = new ArrayList<>();
        // Text in JSON array form is parsed as such, and each element becomes one item.
        if (value.startsWith("[") && value.endsWith("]")) {
            for (Object item : new JSONArray(value)) {
                items.add(String.valueOf(item));
            }
        }
        else {
            // Otherwise the text is split on commas outside single quotes; inside quotes, two
            // quotes stand for one, and whitespace outside quotes is dropped.
            StringBuilder current = new StringBuilder();
            boolean quoted = false;
            for (int i = 0; i < value.length(); i++) {
                char c = value.charAt(i);
                if (c == '\'') {
                    // Example: "a, 'b,c', 'd''e'" yields the items a, b,c and d'e, which are
                    // written as 'a','b,c','d''e'.
                    if (quoted && i + 1 < value.length() && value.charAt(i + 1) == '\'') {
                        current.append('\'');
                        i++;
                    }
                    else {
                        quoted = !quoted;
                    }
                }
                else if (c == ',' && !quoted) {
                    items.add(current.toString());
                    current.setLength(0);
                }
                else if (quoted || !Character.isWhitespace(c)) {
                    current.append(c);
                }
            }
            // The last item is always added, so empty text yields one empty item and the result
            // ''.
            items.add(current.toString());
        }
        StringJoiner joiner = new StringJoiner(",");
        for (String item : items) {
            joiner.add("'" + escapeSqlLiteral(item) + "'");
        }
        return joiner.toString();
    }

    //region 直接调用方法，如果有JSONMap，就用这个方法

    /**
     * 从一个查询语句中，拿到一整条配置语句 querySql，countSql
     */
    public JSONObject getQuerySQL(JSONObject queryParamsMap, JSONObject params, String sortField, String sortOrder) {
        final String tableAliasName = queryParamsMap.getString("tableAliasName");
        //QL
        StringBuilder querySql = new StringBuilder(queryParamsMap.getString("querySql"));
        //CQL
        StringBuilder countSql = new StringBuilder(queryParamsMap.getString("countSql"));
        final JSONObject joinTableNameObject = queryParamsMap.getJSONObject("joinTableNameObject");
        JSONArray canJoinTableNameArray = queryParamsMap.getJSONArray("canJoinTableNameArray");
        // A requested sort field overrides the configured orderBy; with neither, no ORDER BY is
        // written.
        final String orderBy;
        if (sortField != null) {
            // A field without a dot, or one starting with "$_", has its first underscore turned
            // into a dot, so "$_name" becomes "$.name" and "t_name" becomes "t.name".
            if (sortField.indexOf('.') == -1 || sortField.startsWith("$_")) {
                //默认主表，转为主表别名.字段名称
                sortField = sortField.replaceFirst("_", ".");
            }
            // The sort field must have a selectColumn entry; otherwise getJSONObject throws.
            JSONObject queryParams = queryParamsMap.getJSONObject("selectColumn").getJSONObject(sortField);
            String realKey = queryParams.getString("key");
            String joinTableAlias = realKey.substring(0, realKey.indexOf('.'));
            //同一表的
            if (joinTableAlias.equals("$")) {
                String[] splitKeyArray = sortField.split(" ");
                realKey = splitKeyArray[0].substring(2);
            }
            realKey = ConfigUtil.parseKey(realKey);

            // Only the exact value "descend" gives DESC; any other value, or null, sorts
            // ascending.
            if (Optional.ofNullable(sortOrder).isPresent() && "descend".equals(sortOrder)) {
                orderBy = realKey + " DESC";
            }
            else {
                orderBy = realKey;
            }
        }
        else {
            orderBy = queryParamsMap.optString("orderBy", null);
        }
        String conditionStr = queryParamsMap.getString("condition");
        // getValue runs before the join lists are read because it fills canJoinTableNameArray with
        // the joins that its conditions need.
        final String whereCondition = getValue(
                queryParamsMap.getJSONObject("selectColumn"),
                params,
                tableAliasName,
                joinTableNameObject,
                canJoinTableNameArray,
                conditionStr);
        // Every recorded join goes into the query statement; it goes into the count statement only
        // when its useJoinByCount flag, read via its text form, is true.
        Consumer<Object> consumer = item -> {
            Map<String, Object> joinObject = (Map<String, Object>) item;
            String condition = joinObject.get("value").toString();
            querySql.append("\n\t").append(condition);
            if (Boolean.parseBoolean(joinObject.get("useJoinByCount").toString())) {
                countSql.append("\n\t").append(condition);
            }
        };
        // "json" entries are written before "join" entries, and each group keeps array order, so
        // prerequisites stay ahead of the joins that use them.
        canJoinTableNameArray.toList().stream().filter(item -> ((Map<?, ?>) item).get("type").equals("json")).forEach(consumer);

        canJoinTableNameArray.toList().stream().filter(item -> ((Map<?, ?>) item).get("type").equals("join")).forEach(consumer);

        // Both statements get the same WHERE text, so the count covers exactly the rows the query
        // filters.
        querySql.append("\nWHERE ").append(whereCondition);
        countSql.append("\nWHERE ").append(whereCondition);

        if (orderBy != null) { //未配置排序时不排序
            querySql.append("\nORDER BY ").append(orderBy);
        }

        JSONObject result = new JSONObject();
        result.put("querySql", querySql.toString());
        result.put("countSql", countSql.toString());
        return result;
    }

    /**
     * 直接从一个查询语句中，拿到一个单值 items，tableName，condition
     */
    public JSONObject getSingleStyleQuerySQL(JSONObject queryParamsMap, JSONObject params, String sortField, String sortOrder) {
        // Builds the full statements first, then splits them with the static parser; this relies
        // on the upper-case WHERE that getQuerySQL always writes.
        JSONObject queryParams = getQuerySQL(queryParamsMap, params, sortField, sortOrder);
        return getSingleStyleQuerySQL(queryParams);
    }

    /**
     * 获取查询条件
     *
     * @param queryMap              全部配置的字段信息
     * @param params                当前查询条件下的字段和值
     * @param tableAliasName        主表别名
     * @param joinTableNameObject   全部关联表达式的映射
     * @param canJoinTableNameArray 已参与查询的关联表达式
     */
    @SuppressWarnings("DuplicatedCode")
    public String getValue(
            JSONObject queryMap,
            JSONObject params,
            String tableAliasName,
            JSONObject joinTableNameObject,
            JSONArray canJoinTableNameArray,
            String conditionStr) {
        // The configured base condition comes first, and each accepted parameter appends one "AND"
        // clause after it.
        StringBuilder condition = new StringBuilder(conditionStr);
        final Iterator<String> iterator = params.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = String.valueOf(params.get(key));
            // Empty values and the all-values marker add no clause and trigger no join.
            if (!value.isEmpty() && !DEFAULT_ALL_VALUE.equals(value)) {
                //如果没有'.dot'去掉第一位是默认主表，其余是字段名称
                if (key.indexOf('.') == -1 || key.startsWith("$_")) {
                    //默认主表，转为主表别名.字段名称
                    key = key.replaceFirst("_", ".");
                }
                //存在这个字段的查询配置才进行查询，否则抛出异常
                if (queryMap.has(key)) {
                    JSONObject queryParams = queryMap.getJSONObject(key);
                    String queryTypeStr = queryParams.getString("queryType");
                    // An unknown query type is rejected with status 400 before any clause is
                    // written.
                    if (!QueryTypeEnum.is(queryTypeStr)) {
                        throw new ServiceException("表单字段[" + key + "]无法生成查询条件，因为配置的查询类型不存在：" + queryTypeStr, 400);
                    }
                    QueryTypeEnum queryType = QueryTypeEnum.toType(queryTypeStr);
                    String realKey = queryParams.getString("key");
                    // The alias is the text before the first dot of the configured key and later
                    // decides which join the clause needs.
                    String joinTableAlias = realKey.substring(0, realKey.indexOf('.'));
                    //同一表的
                    if (joinTableAlias.equals("$")) {
                        // Same-table keys lose their "$." prefix, so "$.name" is used as the bare
                        // column "name".
                        String[] splitKeyArray = key.split(" ");
                        realKey = splitKeyArray[0].substring(2);
                    }
                    realKey = ConfigUtil.parseKey(realKey);
                    switch (queryType) {
                        case EQUALS:
                        case NO_EQUALS:
                        case LESS_THAN:
                        case LESS_THAN_EQUALS:
                        case GREATER_THAN:
                        case GREATER_THAN_EQUALS:
                            // The six comparison types share one branch; the operator text comes
                            // from the enum value.
                            String mark = queryType.getValue();
                            if (DEFAULT_NULL_VALUE.equalsIgnoreCase(value)) {
                                condition.append("\n\tAND ").append(realKey).append(" IS NULL");
                            }
                            else {
                                condition.append("\n\tAND ").append(realKey).append(" ").append(mark).append(" '").append(escapeSqlLiteral(value)).append("'");
                            }
                            break;
                        case INNER_LIKE:
                            // INNER_LIKE matches anywhere (%v%), LEFT_LIKE matches a suffix (%v)
                            // and RIGHT_LIKE matches a prefix (v%).
                            condition.append("\n\tAND ").append(realKey).append(" LIKE '%").append(escapeSqlLiteral(value)).append("%'");
                            break;
                        case LEFT_LIKE:
                            condition.append("\n\tAND ").append(realKey).append(" LIKE '%").append(escapeSqlLiteral(value)).append("'");
                            break;
                        case RIGHT_LIKE:
                            condition.append("\n\tAND ").append(realKey).append(" LIKE '").append(escapeSqlLiteral(value)).append("%'");
                            break;
                        case IN:
                            //值可能是数组类型，也可能已经是序列号类型，均转成SQL的IN语句的值类型
                            value = toSqlInValues(value);
                            condition.append("\n\tAND ").append(realKey).append(" IN (").append(value).append(")");
                            break;
                        case NOT_IN:
                            //值可能是数组类型，也可能已经是序列号类型，均转成SQL的IN语句的值类型
                            value = toSqlInValues(value);
                            condition.append("\n\tAND ").append(realKey).append(" NOT IN (").append(value).append(")");
                            break;
                        case BETWEEN:
                            // The value must be JSON array text with at least two elements, giving
                            // the lower and upper bounds; otherwise parsing or get throws.
                            JSONArray array = new JSONArray(value);
                            condition.append("\n\tAND ").append(realKey).append(" BETWEEN '").append(escapeSqlLiteral(array.get(0))).append("' AND '").append(escapeSqlLiteral(array.get(1)))
                                    .append("'");
                            break;
                        default:
                            throw new ServiceException("不支持的查询类型：" + queryType.getValue(), 400);
                    }
                    //如果需要按照其他表关联，解析关联关系
                    putJoinCondition(
                            joinTableAlias,
                            tableAliasName,
                            joinTableNameObject,
                            canJoinTableNameArray,
                            true);
                }
                else {
                    // A non-empty parameter with no column settings fails with status 400 instead
                    // of being silently ignored.
                    throw new ServiceException("表单字段[" + key + "]无法生成查询条件，因为没有配置这个字段的相关信息", 400);
                }
            }
        }

        return condition.toString();
    }
    //endregion

}
