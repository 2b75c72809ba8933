/*
 * Supplies the INSERT_IGNORE type and an InsertSqlMeta whose ignore flag is read from the parsed
 * statement. All other insert parsing is inherited from BaseInsertSqlDataParser, and initSqlMeta
 * is the only hook this class fills in. A single lazily created instance is shared.
 */
package com.huawei.middleware.dtm.client.datasource.parse.parser;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.huawei.middleware.dtm.client.datasource.common.Table;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseInsertAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.sqlmeta.InsertSqlMeta;

/**
 * Sql插入忽略数据解析实现类
 * e.g. Insert Ignore Into Test ...
 *
 */
public class InsertIgnoreSqlDataParser extends BaseInsertSqlDataParser {
    private InsertIgnoreSqlDataParser() {
    }

    public static InsertIgnoreSqlDataParser getSingleInstance() {
        return InsertIgnoreSqlDataParser.SingletonHolder.INSTANCE;
    }

    @Override
    protected SqlType getSqlType() {
        return SqlType.INSERT_IGNORE;
    }

    @Override
    protected InsertSqlMeta initSqlMeta(ISqlAnalyzer iSqlAnalyzer, SQLStatement sqlStatement, Table table) {
        // The analyzer must be a BaseInsertAnalyzer; any other analyzer makes this cast throw
        // ClassCastException.
        BaseInsertAnalyzer insertAnalyzer = (BaseInsertAnalyzer) iSqlAnalyzer;
        InsertSqlMeta insertSqlMeta = new InsertSqlMeta();
        // The flag is taken from the statement itself, not inferred from the SqlType this parser
        // reports.
        insertSqlMeta.setIgnore(insertAnalyzer.isIgnore(sqlStatement));
        return insertSqlMeta;
    }

    private static class SingletonHolder {
        private static final InsertIgnoreSqlDataParser INSTANCE = new InsertIgnoreSqlDataParser();
    }
}
