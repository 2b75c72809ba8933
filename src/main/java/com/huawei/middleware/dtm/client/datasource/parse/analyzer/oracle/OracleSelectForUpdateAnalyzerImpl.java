/*
 * Gives the Oracle SELECT ... FOR UPDATE analyzer its locked table and WHERE condition. Both are
 * read from the query block returned by the inherited getSelectQueryBlock and printed by
 * OracleAnalyzerUtils. The factory hands out this analyzer only when that block is marked FOR
 * UPDATE. One stateless instance is shared.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.oracle;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base.ISelectForUpdateAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseSelectForUpdateAnalyzer;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMPreparedStatement;

import java.util.List;

public class OracleSelectForUpdateAnalyzerImpl extends BaseSelectForUpdateAnalyzer implements ISelectForUpdateAnalyzer {
    private static class SingletonHolder {
        private static final OracleSelectForUpdateAnalyzerImpl INSTANCE = new OracleSelectForUpdateAnalyzerImpl();
    }

    private OracleSelectForUpdateAnalyzerImpl() {
    }

    public static ISqlAnalyzer getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public String getTableName(SQLStatement ast) {
        // The FROM clause must name a single table. A join or subquery in FROM fails the cast to
        // SQLExprTableSource.
        return OracleAnalyzerUtils.getTableName(
            (SQLExprTableSource) getSelectQueryBlock(ast).getFrom());
    }

    @Override
    public String getWhereCondition(SQLStatement ast) {
        return OracleAnalyzerUtils.getWhereCondition(getSelectQueryBlock(ast).getWhere());
    }

    @Override
    public String getWhereCondition(SQLStatement ast, DTMPreparedStatement dtmPreparedStatement,
        List<Object> paramAppender, List<Integer> paramIndex) {
        // Collects the placeholder values and indexes of the query's WHERE clause in print order.
        // A query with no WHERE returns an empty string.
        return OracleAnalyzerUtils.getWhereCondition(getSelectQueryBlock(ast).getWhere(), dtmPreparedStatement,
            paramAppender, paramIndex);
    }
}
