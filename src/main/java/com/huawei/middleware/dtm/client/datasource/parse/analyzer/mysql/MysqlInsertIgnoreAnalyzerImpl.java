/*
 * Provides the MySQL-specific parts of INSERT IGNORE analysis: the table name, value conversion,
 * and the IGNORE flag read from the statement. The factory routes an insert here only when it has
 * no ON DUPLICATE KEY UPDATE and no SELECT source. The class is a lazily created singleton.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.mysql;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlInsertStatement;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseInsertIgnoreAnalyzer;

public class MysqlInsertIgnoreAnalyzerImpl extends BaseInsertIgnoreAnalyzer {
    private MysqlInsertIgnoreAnalyzerImpl() {}

    public static ISqlAnalyzer getSingleInstance() {
        return MysqlInsertIgnoreAnalyzerImpl.SingletonHolder.INSTANCE;
    }

    @Override
    public String getTableName(SQLStatement ast) {
        return MysqlAnalyzerUtils.getTableName(((MySqlInsertStatement) ast).getTableSource());
    }

    @Override
    public Object buildRealValue(SQLExpr sqlExpr) {
        return MysqlAnalyzerUtils.buildRealValue(sqlExpr);
    }

    @Override
    public boolean isIgnore(SQLStatement ast) {
        // Reads the IGNORE keyword from the parsed statement, which must be a
        // MySqlInsertStatement.
        return ((MySqlInsertStatement) ast).isIgnore();
    }

    private static class SingletonHolder {
        private static final MysqlInsertIgnoreAnalyzerImpl INSTANCE = new MysqlInsertIgnoreAnalyzerImpl();
    }
}
