/*
 * Parses configs with ConfigParser and checks the result. A CRUD form config yields query and
 * count SQL, table columns, form items and query columns. SQLParserUtil then turns typed query
 * values and a sort into conditions, joins and ORDER BY. All tests share one Spring context
 * scanned from com.af.v4. The JSON column test sets the database dialect through the
 * spring.datasource.url system property and clears it afterwards, so the other tests run with it
 * unset.
 */
package com.af.v4.system.common.liuli.config;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.liuli.config.enums.LiuLiConfigTypeEnum;
import com.af.v4.system.common.liuli.config.parser.curd.utils.SQLParserUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 各类配置解析器，以及CRUD表单配置生成的查询SQL
 */
class ConfigParserTest {

    /**
     * Expected join clauses: the text of each joinArray entry placed after LEFT JOIN.
     */
    private static final String USER_JOIN = "LEFT JOIN t_userinfo u on u.f_userinfo_id = f.f_userinfo_id";

    private static final String AREA_JOIN = "LEFT JOIN t_area a on a.f_type = 'Area' and a.f_area_id = u.f_area_id";

    private static AnnotationConfigApplicationContext context;

    @BeforeAll
    static void start() {
        // Scanning com.af.v4 registers the components of these packages, SpringUtils among them,
        // which keeps this context in a static field. The context is built once before all tests
        // and closed in stop.
        context = new AnnotationConfigApplicationContext("com.af.v4");
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    private static JSONObject parseCRUD(String config) {
        return ConfigParser.build(LiuLiConfigTypeEnum.CRUD_FORM).parse(new JSONObject(config));
    }

    @Test
    void crudFormToQuerySQL() {
        // Column keys are a table alias, a dot and a field. The generated alias joins them with an
        // underscore, so u.f_user_name becomes u_f_user_name and f.$userid becomes f_$userid,
        // while that column itself is written as f.f_userfiles_id.
        JSONObject config = parseCRUD("""
                {"tableName": "t_userfiles f",
                 "joinArray": {"u": "t_userinfo u on u.f_userinfo_id = f.f_userinfo_id",
                               "a": "t_area a on a.f_type = 'Area' and a.f_area_id = u.f_area_id"},
                 "column": [
                   {"key": "f.$userid", "title": "表档编号", "queryType": "in", "fixed": "left"},
                   {"key": "u.f_user_name", "title": "用户姓名", "queryType": "like"},
                   {"key": "a.f_area_name", "title": "小区"},
                   {"key": "f.f_meter_brand", "title": "气表品牌", "formType": "select", "selectKey": ["金卡", "先锋"], "selectKeyName": "f_brand_id", "default": "未知"},
                   {"key": "f.f_state", "title": "状态", "slot": {"type": "badge", "keyMap": "userState"}},
                   {"key": "f.f_input_date", "title": "建档日期", "queryType": "between", "slot": {"type": "dateTime"}}],
                 "orderBy": "f_input_date DESC"}""");
        // A default value wraps the column in IFNULL with that default. selectKeyName adds a
        // second column from the same table, f.f_brand_id, aliased f_f_brand_id.
        assertEquals("SELECT \n\tf.f_userfiles_id AS \"f_$userid\",\n\tu.f_user_name AS \"u_f_user_name\",\n\ta.f_area_name AS \"a_f_area_name\","
                + "\n\tIFNULL(f.f_meter_brand,'未知') AS\"f_f_meter_brand\",\n\tf.f_brand_id f_f_brand_id,\n\tf.f_state AS \"f_f_state\",\n\tf.f_input_date AS \"f_f_input_date\"\nFROM t_userfiles f",
                config.getString("querySql"));
        assertEquals("SELECT COUNT(0) n\nFROM t_userfiles f", config.getString("countSql"));
        // 表格列：宽度、插槽、固定列
        JSONArray columns = config.getJSONArray("columnJson");
        int[] widths = new int[columns.length()];
        for (int i = 0; i < widths.length; i++) {
            widths[i] = columns.getJSONObject(i).getInt("width");
        }
        // The badge slot column is expected at width 130, the dateTime slot column at 160 and the
        // others at 164; the slot object is flattened into slotKeyMap and slotType.
        assertArrayEquals(new int[]{164, 164, 164, 164, 130, 160}, widths);
        assertEquals("left", columns.getJSONObject(0).getString("fixed"));
        assertEquals("userState", columns.getJSONObject(4).getString("slotKeyMap"));
        assertEquals("dateTime", columns.getJSONObject(5).getString("slotType"));
        // 表单项
        JSONObject select = config.getJSONArray("formJson").getJSONObject(3);
        // A select item binds to the selectKeyName column with the table alias prefix, not to its
        // own key, and keeps selectKey as keys. Select items get 请选择 plus the title as
        // placeholder, while other items, such as the state, get 请输入 plus the title.
        assertEquals("f_f_brand_id", select.getString("model"));
        assertEquals("[\"金卡\",\"先锋\"]", select.getJSONArray("keys").toString());
        assertEquals("请选择气表品牌", select.getString("placeholder"));
        assertEquals("请输入状态", config.getJSONArray("formJson").getJSONObject(4).getString("placeholder"));
        // 查询列
        JSONObject selectColumn = config.getJSONObject("selectColumn");
        // queryType is kept as configured, and a column without one gets =.
        assertEquals("in", selectColumn.getJSONObject("f.$userid").getString("queryType"));
        assertEquals("=", selectColumn.getJSONObject("a.f_area_name").getString("queryType"));

        // Query values are keyed by column alias: an in-list, a like term, 全部 for the brand (which
        // must add no condition), the text null (which must become IS NULL) and a date range as
        // JSON array text.
        JSONObject queryFields = new JSONObject()
                .put("f_$userid", "['1001','1002']")
                .put("u_f_user_name", "张")
                .put("f_f_meter_brand", "全部")
                .put("f_f_brand_id", "3")
                .put("f_f_state", "null")
                .put("f_f_input_date", "[\"2026-01-01\",\"2026-12-31\"]");
        // The sort alias f_f_state is mapped back to the column f.f_state, and descend becomes
        // DESC.
        JSONObject sql = new SQLParserUtil().getSingleStyleQuerySQL(config, queryFields, "f_f_state", "descend");
        String querySql = sql.getString("querySql");
        // Each condition follows a newline and a tab as an AND clause. like wraps the term in % on
        // both sides, and between splits the array into its two ends.
        for (String condition : new String[]{"\n\tAND f.f_userfiles_id IN ('1001','1002')", "\n\tAND u.f_user_name LIKE '%张%'",
                "\n\tAND f.f_input_date BETWEEN '2026-01-01' AND '2026-12-31'", "\n\tAND f.f_state IS NULL", "\n\tAND f.f_brand_id = '3'"}) {
            assertTrue(querySql.contains(condition), condition);
        }
        assertFalse(querySql.contains("f_meter_brand ="));
        assertTrue(querySql.endsWith("\nORDER BY f.f_state DESC"));
        // 小区只能经由用户连接；数量语句只连接查询条件需要的表
        assertEquals(" t_userfiles f\n\t" + USER_JOIN + "\n\t" + AREA_JOIN + "\n", sql.getString("tableName"));
        // The count table keeps the user join because the u.f_user_name condition needs it; no
        // condition uses alias a.
        assertEquals(" t_userfiles f\n\t" + USER_JOIN + "\n", sql.getString("countTableName"));
        assertEquals(" COUNT(0) n\n", sql.getString("countItems"));
        // The condition starts with 1=1 so that every filter can be appended as an AND clause.
        assertTrue(sql.getString("condition").startsWith(" 1=1\n\tAND "));
    }

    @Test
    void groupColumnJoinsJsonTable() {
        // A column whose dataModeArray holds group has sub-columns that are read from the JSON
        // stored in f.f_devices.
        String config = """
                {"tableName": "t_userfiles f", "joinArray": {},
                 "column": [{"key": "f.f_user_name", "title": "用户姓名"},
                            {"key": "f.f_devices", "title": "设备", "dataModeArray": ["sqlQueryItem", "group"],
                             "column": [{"key": "f_device_type", "title": "设备类型"}, {"key": "f_device_no", "title": "设备编号"}]}]}""";
        // The system property is JVM-wide, so the finally block must clear it even when an
        // assertion fails; otherwise later tests would run against the Oracle or SQL Server
        // dialect.
        try {
            System.setProperty("spring.datasource.url", "jdbc:oracle:thin:@//localhost:1521/orcl");
            JSONObject oracle = parseCRUD(config);
            // Empty query values and a null sort, with no orderBy in the config, give a query
            // without ORDER BY.
            String querySql = new SQLParserUtil().getQuerySQL(oracle, new JSONObject(), null, null).getString("querySql");
            // The JSON table alias is temp plus five digits and is not fixed, so it is read from
            // the SQL and reused in the later checks.
            Matcher alias = Pattern.compile("\\)\\) (temp\\d{5})\n").matcher(querySql);
            assertTrue(alias.find(), querySql);
            String temp = alias.group(1);
            // For Oracle, each sub-column becomes a varchar2(100) column whose PATH is $. plus its
            // key. It is cross joined through JSON_TABLE and selected under the temp alias.
            assertTrue(querySql.contains("\n\t" + temp + ".f_device_no AS \"" + temp + "_f_device_no\"\nFROM t_userfiles f\n\tCROSS JOIN JSON_TABLE(f.f_devices, '$' COLUMNS ("
                    + "\n\t\tf_device_type varchar2(100) PATH '$.f_device_type',\n\t\tf_device_no varchar2(100) PATH '$.f_device_no'\n\t)) " + temp + "\nWHERE 1=1"), querySql);
            assertFalse(querySql.contains("ORDER BY"), querySql);
            // The group column becomes form item 1 of type group, bound to f_f_devices, and its
            // items bind to the same temp alias as the SQL.
            JSONObject group = oracle.getJSONArray("formJson").getJSONObject(1);
            assertEquals("group", group.getString("type"));
            assertEquals("f_f_devices", group.getString("model"));
            assertEquals(temp + "_f_device_type", group.getJSONArray("groupItems").getJSONObject(0).getString("model"));

            // With a SQL Server URL the sub-columns are read through CROSS APPLY OPENJSON with a
            // WITH list instead, as varchar(100) without a PATH.
            System.setProperty("spring.datasource.url", "jdbc:sqlserver://localhost:1433;databaseName=af");
            querySql = new SQLParserUtil().getQuerySQL(parseCRUD(config), new JSONObject(), null, null).getString("querySql");
            assertTrue(Pattern.compile("\n\tCROSS APPLY OPENJSON\\(f.f_devices\\) WITH\\(\n\t\tf_device_type varchar\\(100\\),"
                    + "\n\t\tf_device_no varchar\\(100\\)\n\t\\) temp\\d{5}\nWHERE").matcher(querySql).find(), querySql);
        } finally {
            System.clearProperty("spring.datasource.url");
        }
    }

    @ParameterizedTest
    @ValueSource(strings = {"\"slot\": {\"type\": \"circle\"}", "\"queryType\": \"like%\"", "\"dataMode\": \"none\"", "\"formType\": \"color\""})
    void unknownTypeIsRejected(String badSetting) {
        // Each setting is put into an otherwise valid one-column config: an unknown slot type,
        // query type, data mode or form type.
        ServiceException e = assertThrows(ServiceException.class, () -> parseCRUD(
                "{\"tableName\": \"t_user u\", \"joinArray\": {}, \"column\": [{\"key\": \"u.f_name\", \"title\": \"姓名\", " + badSetting + "}]}"));
        assertEquals(400, e.getCode());
    }

    @Test
    void simpleFormAndJsonConfig() {
        JSONObject form = ConfigParser.build(LiuLiConfigTypeEnum.SIMPLE_FORM).parse(new JSONObject("""
                {"column": [{"key": "f_user_name", "title": "用户姓名", "rule": {"required": true}},
                            {"key": "f_user_type", "title": "用户类型", "formType": "radio", "selectKey": "userType"},
                            {"key": "f_photo", "title": "照片", "formType": "file", "fileRes": {"type": "image"}}]}"""));
        assertEquals("af-system", form.getString("serviceName"));
        JSONArray items = form.getJSONArray("formJson");
        // similar ignores key order but needs the same key set, so any extra key on the item fails
        // this check.
        assertTrue(new JSONObject("{\"name\":\"用户姓名\",\"model\":\"f_user_name\",\"rule\":{\"required\":true},\"placeholder\":\"请输入用户姓名\",\"type\":\"input\"}")
                .similar(items.getJSONObject(0)), items.getJSONObject(0).toString());
        assertEquals("userType", items.getJSONObject(1).getString("keyName"));
        assertEquals("请选择用户类型", items.getJSONObject(1).getString("placeholder"));
        assertEquals("image", items.getJSONObject(2).getJSONObject("fileRes").getString("type"));

        JSONObject json = new JSONObject("{\"a\": [1, 2]}");
        // The JSON parser must return the very same object it was given.
        assertSame(json, ConfigParser.build(LiuLiConfigTypeEnum.JSON).parse(json));
    }
}
