/*
 * Handles UPDATE statements that join several tables, using the base condition parsing unchanged.
 * The class supplies only SqlType.UPDATE_JOIN for the column merge and the holder. One shared
 * instance is created lazily through the nested holder class.
 */
package com.huawei.middleware.dtm.client.datasource.parse.parser;

import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.parse.api.ISqlDataParser;

/**
 * Sql更新多表join类数据解析实现类
 * update table1 left join table2 on ... set ...
 *
 */
public class UpdateJoinSqlDataParser extends BaseSqlDataParser implements ISqlDataParser {

    private UpdateJoinSqlDataParser() {
    }

    public static UpdateJoinSqlDataParser getSingleInstance() {
        return UpdateJoinSqlDataParser.SingletonHolder.INSTANCE;
    }

    @Override
    protected SqlType getSqlType() {
        return SqlType.UPDATE_JOIN;
    }

    private static class SingletonHolder {
        private static final UpdateJoinSqlDataParser INSTANCE = new UpdateJoinSqlDataParser();
    }
}
