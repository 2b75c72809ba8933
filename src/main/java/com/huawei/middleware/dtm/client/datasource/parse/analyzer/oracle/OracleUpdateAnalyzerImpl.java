/*
 * Gives the Oracle UPDATE analyzer its target table and WHERE condition. Each method casts the
 * statement to OracleUpdateStatement and delegates the SQL printing to OracleAnalyzerUtils. The
 * remaining update analysis comes from BaseUpdateAnalyzer. One stateless instance is created
 * lazily through a holder class and shared.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.oracle;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.dialect.oracle.ast.stmt.OracleUpdateStatement;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base.IUpdateAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseUpdateAnalyzer;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMPreparedStatement;

import java.util.List;

public class OracleUpdateAnalyzerImpl extends BaseUpdateAnalyzer implements IUpdateAnalyzer {
    private static class SingletonHolder {
        private static final OracleUpdateAnalyzerImpl INSTANCE = new OracleUpdateAnalyzerImpl();
    }

    private OracleUpdateAnalyzerImpl() {
    }

    public static ISqlAnalyzer getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public String getTableName(SQLStatement ast) {
        // The updated table must be a single table expression. Its alias, if any, is not part of
        // the returned name.
        return OracleAnalyzerUtils.getTableName(
            (SQLExprTableSource) ((OracleUpdateStatement) ast).getTableSource());
    }

    @Override
    public String getWhereCondition(SQLStatement ast) {
        return OracleAnalyzerUtils.getWhereCondition(((OracleUpdateStatement) ast).getWhere());
    }

    @Override
    public String getWhereCondition(SQLStatement ast, DTMPreparedStatement dtmPreparedStatement,
        List<Object> paramAppender, List<Integer> paramIndex) {
        // The prepared statement supplies each placeholder's bound value by index. Values and
        // indexes are appended to the caller's lists in the order the placeholders appear in the
        // printed condition.
        return OracleAnalyzerUtils.getWhereCondition(((OracleUpdateStatement) ast).getWhere(), dtmPreparedStatement,
            paramAppender, paramIndex);
    }
}
