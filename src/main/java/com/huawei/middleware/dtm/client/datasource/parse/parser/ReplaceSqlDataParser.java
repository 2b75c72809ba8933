/*
 * Supplies SqlType.REPLACE for REPLACE INTO statements, and uses a ReplaceSqlMeta in place of an
 * InsertSqlMeta as its meta object. Insert parsing is inherited from BaseInsertSqlDataParser, and
 * one lazily created instance is shared.
 */
package com.huawei.middleware.dtm.client.datasource.parse.parser;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.huawei.middleware.dtm.client.datasource.common.Table;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.ReplaceSqlMeta;

/**
 * Sql替换类数据解析实现类 e.g. replace into table_name ...
 *
 */
public class ReplaceSqlDataParser extends BaseInsertSqlDataParser {
    private ReplaceSqlDataParser() {
    }

    public static ReplaceSqlDataParser getSingleInstance() {
        return ReplaceSqlDataParser.SingletonHolder.INSTANCE;
    }

    @Override
    protected SqlType getSqlType() {
        return SqlType.REPLACE;
    }

    @Override
    protected ReplaceSqlMeta initSqlMeta(ISqlAnalyzer iSqlAnalyzer, SQLStatement sqlStatement, Table table) {
        // The return type is narrowed to ReplaceSqlMeta, and the meta is returned empty, without
        // reading the analyzer, the statement or the table.
        return new ReplaceSqlMeta();
    }

    private static class SingletonHolder {
        private static final ReplaceSqlDataParser INSTANCE = new ReplaceSqlDataParser();
    }
}
