package com.huawei.middleware.dtm.client.datasource.util;

import com.alibaba.druid.util.JdbcUtils;

/**
 * jdbc工具类
 */
public class DtmJdbcUtils {
    /**
     * Only static helpers; the private constructor blocks instances.
     */
    private DtmJdbcUtils() {
    }

    /**
     * 根据jdbc url或驱动类名获取数据库类型，与Druid的方言名一致
     *
     * @param url jdbc url
     * @param driverClassName 驱动类名，可为空
     * @return "mysql"、"postgresql"、"oracle"；其他数据库返回Druid给出的名称（不支持），无法识别时为null
     */
    public static String getDbType(String url, String driverClassName) {
        // Druid's result is passed through unchanged, including null.
        return JdbcUtils.getDbType(url, driverClassName);
    }
}
