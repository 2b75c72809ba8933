/*
 * Handles DELETE statements with the base condition parsing unchanged. The class supplies only
 * SqlType.DELETE, and its one shared instance is created lazily through the nested holder class.
 */
package com.huawei.middleware.dtm.client.datasource.parse.parser;

import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;

/**
 * Sql删除类数据解析实现类
 *
 */
public class DeleteSqlDataParser extends BaseSqlDataParser {

    private DeleteSqlDataParser() {
    }

    public static DeleteSqlDataParser getSingleInstance() {
        return DeleteSqlDataParser.SingletonHolder.INSTANCE;
    }

    @Override
    protected SqlType getSqlType() {
        return SqlType.DELETE;
    }

    private static class SingletonHolder {
        private static final DeleteSqlDataParser INSTANCE = new DeleteSqlDataParser();
    }
}
