/*
 * Analyzes a MySQL UPDATE whose table source is a join, such as UPDATE a JOIN b ON ... SET ...
 * WHERE .... It treats the left side of the join as the updated table. Each method casts the
 * statement to MySqlUpdateStatement and its table source to SQLJoinTableSource, then hands the
 * relevant node to MysqlAnalyzerUtils. A single lazily created instance is shared through a holder
 * class, and the instance keeps no state of its own.
 */
package com.huawei.middleware.dtm.client.datasource.parse.analyzer.mysql;

import com.alibaba.druid.sql.ast.SQLStatement;
import com.alibaba.druid.sql.ast.statement.SQLExprTableSource;
import com.alibaba.druid.sql.ast.statement.SQLJoinTableSource;
import com.alibaba.druid.sql.dialect.mysql.ast.statement.MySqlUpdateStatement;
import com.huawei.middleware.dtm.client.datasource.common.basic.SqlType;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.ISqlAnalyzer;
import com.huawei.middleware.dtm.client.datasource.parse.analyzer.api.impl.BaseUpdateAnalyzer;
import com.huawei.middleware.dtm.client.datasource.proxy.DTMPreparedStatement;

import java.util.List;

public class MysqlUpdateJoinAnalyzerImpl extends BaseUpdateAnalyzer {
    private static class SingletonHolder {
        private static final MysqlUpdateJoinAnalyzerImpl INSTANCE = new MysqlUpdateJoinAnalyzerImpl();
    }

    private MysqlUpdateJoinAnalyzerImpl() {
    }

    public static ISqlAnalyzer getSingleInstance() {
        return SingletonHolder.INSTANCE;
    }

    @Override
    public SqlType getSqlType() {
        return SqlType.UPDATE_JOIN;
    }

    /**
     * The left side must be a plain table. If the left side is itself a nested join, as in (a JOIN
     * b) JOIN c, the cast to SQLExprTableSource throws ClassCastException.
     */
    @Override
    public String getTableName(SQLStatement ast) {
        // The updated table is the left side of the join
        return MysqlAnalyzerUtils.getTableName(
            (SQLExprTableSource) ((SQLJoinTableSource) ((MySqlUpdateStatement) ast).getTableSource()).getLeft());
    }

    /**
     * Returns null when the left table is written without an alias, as in UPDATE a JOIN b ON ...
     * with no name after a.
     */
    @Override
    public String getTableAlias(SQLStatement ast) {
        return ((SQLJoinTableSource) ((MySqlUpdateStatement) ast).getTableSource())
            .getLeft()
            .getAlias();
    }

    /**
     * Unlike the table name, the mark is built from the whole join source, not only its left side.
     */
    @Override
    public String getTableNameMark(SQLStatement ast) {
        return MysqlAnalyzerUtils.getTableNameMark((SQLJoinTableSource) ((MySqlUpdateStatement) ast).getTableSource());
    }

    @Override
    public String getWhereCondition(SQLStatement ast) {
        return MysqlAnalyzerUtils.getWhereCondition(((MySqlUpdateStatement) ast).getWhere());
    }

    /**
     * Placeholder values and their indexes are appended to the caller's lists in the order the
     * WHERE clause prints them.
     */
    @Override
    public String getWhereCondition(SQLStatement ast, DTMPreparedStatement dtmPreparedStatement,
        List<Object> paramAppender, List<Integer> paramIndex) {
        return MysqlAnalyzerUtils.getWhereCondition(((MySqlUpdateStatement) ast).getWhere(), dtmPreparedStatement,
            paramAppender, paramIndex);
    }
}
