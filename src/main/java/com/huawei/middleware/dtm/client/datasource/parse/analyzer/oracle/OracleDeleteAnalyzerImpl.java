/*
 * Gives the Oracle DELETE analyzer its target table and WHERE condition. Each method casts the
 * statement to OracleDeleteStatement and delegates the printing to OracleAnalyzerUtils. The rest
 * of the analysis comes from BaseDeleteAnalyzer. One stateless instance is shared through a holder
 * class.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.oracle;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.dialect.oracle.ast.stmt.OracleDeleteStatement;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.base.IDeleteAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseDeleteAnalyzer;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMPreparedStatement;

import java.util.List;

public class OracleDeleteAnalyzerImpl extends BaseDeleteAnalyzer implements IDeleteAnalyzer {
    private static class SingletonHolder {
        private static final OracleDeleteAnalyzerImpl INSTANCE = new OracleDeleteAnalyzerImpl();
    }

    private OracleDeleteAnalyzerImpl() {
    }

    public static ISqlAnalyzer getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public String getTableName(SQLStatement ast) {
        // The table source must be a single table expression; any other kind of source fails the
        // cast.
        return OracleAnalyzerUtils.getTableName(
            (SQLExprTableSource) ((OracleDeleteStatement) ast).getTableSource());
    }

    @Override
    public String getWhereCondition(SQLStatement ast) {
        return OracleAnalyzerUtils.getWhereCondition(((OracleDeleteStatement) ast).getWhere());
    }

    @Override
    public String getWhereCondition(SQLStatement ast, DTMPreparedStatement dtmPreparedStatement,
        List<Object> paramAppender, List<Integer> paramIndex) {
        // The WHERE clause is printed while the parameter values bound to its placeholders, and
        // their indexes, are added in order to the caller's lists.
        return OracleAnalyzerUtils.getWhereCondition(((OracleDeleteStatement) ast).getWhere(), dtmPreparedStatement,
            paramAppender, paramIndex);
    }
}
