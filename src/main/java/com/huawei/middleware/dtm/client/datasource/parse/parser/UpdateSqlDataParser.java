/*
 * Handles single-table UPDATE statements with the base condition parsing unchanged. The class
 * supplies only SqlType.UPDATE, for the column merge and the holder. One shared instance is
 * created lazily through the nested holder class.
 */
package com.huawei.middleware.dtm.client.datasource.parse.parser;

import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.parse.api.ISqlDataParser;

/**
 * Sql更新类数据解析实现类
 * e.g. update test set name = ? where id = ?
 *
 */
public class UpdateSqlDataParser extends BaseSqlDataParser implements ISqlDataParser {

    private UpdateSqlDataParser() {
    }

    public static UpdateSqlDataParser getSingleInstance() {
        return UpdateSqlDataParser.SingletonHolder.INSTANCE;
    }

    @Override
    protected SqlType getSqlType() {
        return SqlType.UPDATE;

    }

    private static class SingletonHolder {
        private static final UpdateSqlDataParser INSTANCE = new UpdateSqlDataParser();
    }
}
