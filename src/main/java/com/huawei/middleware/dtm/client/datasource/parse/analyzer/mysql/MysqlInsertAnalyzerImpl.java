/*
 * Provides the MySQL-specific parts of plain INSERT analysis: the target table name and the
 * conversion of value expressions. The table name comes from MySqlInsertStatement's table source.
 * The class is a lazily created singleton.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.mysql;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlInsertStatement;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseInsertAnalyzer;

public class MysqlInsertAnalyzerImpl extends BaseInsertAnalyzer {
    private MysqlInsertAnalyzerImpl() {}

    public static ISqlAnalyzer getSingleInstance() {
        return MysqlInsertAnalyzerImpl.SingletonHolder.INSTANCE;
    }

    @Override
    public String getTableName(SQLStatement ast) {
        // The statement must be a MySqlInsertStatement, and the name is rendered without its
        // alias.
        return MysqlAnalyzerUtils.getTableName(((MySqlInsertStatement) ast).getTableSource());
    }

    @Override
    public Object buildRealValue(SQLExpr sqlExpr) {
        // Only EXTRACT expressions produce a value here (a cloned node); every other expression
        // returns null.
        return MysqlAnalyzerUtils.buildRealValue(sqlExpr);
    }

    private static class SingletonHolder {
        private static final MysqlInsertAnalyzerImpl INSTANCE = new MysqlInsertAnalyzerImpl();
    }
}
