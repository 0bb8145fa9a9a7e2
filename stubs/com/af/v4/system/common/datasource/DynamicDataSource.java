package com.af.v4.system.common.datasource;

import com.alibaba.druid.DbType;
import com.alibaba.druid.util.JdbcUtils;

/**
 * 替身：平台 datasource 模块，由系统属性 spring.datasource.url 判断数据库类型（未设置时为 mysql）
 */
public class DynamicDataSource {

    public static DbType getDbType() {
        String url = System.getProperty("spring.datasource.url");
        return url == null ? DbType.mysql : JdbcUtils.getDbTypeRaw(url, null);
    }
}
