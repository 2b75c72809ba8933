/*
 * Supplies SqlType.INSERT for plain inserts, together with an InsertSqlMeta that has no ignore or
 * duplicate-update data set. Parsing itself is inherited from BaseInsertSqlDataParser, and a
 * single lazily created instance is shared.
 */
package com.huawei.middleware.dtm.client.datasource.parse.parser;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.huawei.middleware.dtm.client.datasource.common.Table;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.InsertSqlMeta;

/**
 * 普通插入sql的数据解析实现类
 *
 */
public class InsertSqlDataParser extends BaseInsertSqlDataParser {

    private InsertSqlDataParser() {
    }

    public static InsertSqlDataParser getSingleInstance() {
        return InsertSqlDataParser.SingletonHolder.INSTANCE;
    }

    @Override
    protected SqlType getSqlType() {
        return SqlType.INSERT;
    }

    @Override
    protected InsertSqlMeta initSqlMeta(ISqlAnalyzer iSqlAnalyzer, SQLStatement sqlStatement, Table table) {
        // The analyzer, the statement and the table are not read; the meta carries no
        // statement-specific flags.
        return new InsertSqlMeta();
    }

    private static class SingletonHolder {
        private static final InsertSqlDataParser INSTANCE = new InsertSqlDataParser();
    }

}
