/*
 * Provides the MySQL-specific parts of INSERT ... SELECT analysis: the target table name, value
 * conversion, and the WHERE text of the SELECT source. The WHERE text comes from the query block
 * returned by the inherited getSelectQueryBlock, so it describes the rows read, not the insert
 * target. The class is a lazily created singleton.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.mysql;

import com.alibaba.druid.sql.ast.SQLExpr;
import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlInsertStatement;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseInsertSelectAnalyzer;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMPreparedStatement;

import java.util.List;

public class MysqlInsertSelectAnalyzerImpl extends BaseInsertSelectAnalyzer {
    private MysqlInsertSelectAnalyzerImpl() {}

    public static ISqlAnalyzer getSingleInstance() {
        return MysqlInsertSelectAnalyzerImpl.SingletonHolder.INSTANCE;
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
    public String getWhereCondition(SQLStatement ast, DTMPreparedStatement dtmPreparedStatement, List<Object> paramAppender, List<Integer> paramIndex) {
        // Collects each placeholder in the SELECT's WHERE into the caller's lists, in printed
        // order.
        return MysqlAnalyzerUtils.getWhereCondition(getSelectQueryBlock(ast).getWhere(), dtmPreparedStatement, paramAppender, paramIndex);
    }

    @Override
    public String getWhereCondition(SQLStatement ast) {
        // With no parameter collection, placeholders in the returned text stay as "?". A SELECT
        // without WHERE yields an empty string.
        return MysqlAnalyzerUtils.getWhereCondition(getSelectQueryBlock(ast).getWhere());
    }

    private static class SingletonHolder {
        private static final MysqlInsertSelectAnalyzerImpl INSTANCE = new MysqlInsertSelectAnalyzerImpl();
    }
}
