/*
 * Handles SELECT ... FOR UPDATE with the base condition parsing unchanged. The class supplies only
 * SqlType.SELECT_FOR_UPDATE, which also steers how the table merges primary keys into the affected
 * columns. One shared instance is created lazily through the nested holder class.
 */
package com.huawei.middleware.dtm.client.datasource.parse.parser;

import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.parse.api.ISqlDataParser;

/**
 * Sql select for update类数据解析实现类
 *
 */
public class SelectForUpdateSqlDataParser extends BaseSqlDataParser implements ISqlDataParser {

    private SelectForUpdateSqlDataParser() {
    }

    public static SelectForUpdateSqlDataParser getSingleInstance() {
        return SelectForUpdateSqlDataParser.SingletonHolder.INSTANCE;
    }

    @Override
    protected SqlType getSqlType() {
        return SqlType.SELECT_FOR_UPDATE;

    }

    private static class SingletonHolder {
        private static final SelectForUpdateSqlDataParser INSTANCE = new SelectForUpdateSqlDataParser();
    }
}
